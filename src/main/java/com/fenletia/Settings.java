/*
 * Preference screen that adds nothing to PreferenceActivity's own behavior.
 */
package com.fenletia;

import android.preference.PreferenceActivity;

public class Settings extends PreferenceActivity {
}
