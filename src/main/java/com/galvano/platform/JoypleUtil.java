package com.galvano.platform;

import android.view.View;

public class JoypleUtil {

	/**
	 * Hides the navigation bar in immersive mode on top of the given system UI flags.
	 */
	public static void hideSoftHomeKey(View decorView, int uiOption) {
		decorView.setSystemUiVisibility(uiOption
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}
}
