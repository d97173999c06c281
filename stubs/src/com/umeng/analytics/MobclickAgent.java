package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the Umeng analytics service (not served by any registry): every call is a no-op.
 */
public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void updateOnlineConfig(Context context) {
	}
}
