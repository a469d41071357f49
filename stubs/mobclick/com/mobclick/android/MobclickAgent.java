package com.mobclick.android;

import android.content.Context;

/**
 * Stand-in for the analytics SDK's MobclickAgent, which no registry serves. An analytics service
 * is not rebuilt here: this keeps the two calls the app makes and records nothing.
 */
public class MobclickAgent {

	public static void onEvent(Context context, String event) {
	}

	public static void onError(Context context) {
	}
}
