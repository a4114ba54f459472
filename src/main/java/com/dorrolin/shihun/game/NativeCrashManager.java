package com.dorrolin.shihun.game;

import android.util.Log;

/**
 * Breadcrumbs for the crash reports of the native engine.
 */
public class NativeCrashManager {
	private static final String TAG = "SDXLLog";

	public static void SDXLLog(String msg) {
		Log.i(TAG, msg);
	}
}
