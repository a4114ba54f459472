package com.galvano.platform;

import android.content.pm.ActivityInfo;

/**
 * SDK display settings.
 */
public class GalvanoConfig {

	public enum ScreenOrientation {
		LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		private final int androidScreenValue;

		ScreenOrientation(int androidScreenValue) {
			this.androidScreenValue = androidScreenValue;
		}

		public int getAndroidScreenValue() {
			return androidScreenValue;
		}
	}

	/** The help desk web view follows the game's landscape screen. */
	public static ScreenOrientation getHelpdeskWebviewOrientation() {
		return ScreenOrientation.LANDSCAPE;
	}
}
