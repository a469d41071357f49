/*
 * Shows the about screen: the version label is the about_version string followed by
 * Utils.getAppVersionName, which is empty when the package info can't be read. The back button
 * finishes the activity.
 */
package com.fenletia;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenletia.utils.Utils;

public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		((TextView) findViewById(R.id.about_tv_version)).setText(getString(R.string.about_version) + Utils.getAppVersionName(this));
		findViewById(R.id.about_btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
