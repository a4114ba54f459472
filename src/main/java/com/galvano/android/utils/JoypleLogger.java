package com.galvano.android.utils;

import android.util.Log;

/**
 * The SDK's log: a message, formatted with String.format when arguments are given.
 */
public class JoypleLogger {
	private static final String TAG = "Joyple";

	public static void d(String format, Object... args) {
		Log.d(TAG, format(format, args));
	}

	public static void v(String format, Object... args) {
		Log.v(TAG, format(format, args));
	}

	public static void w(String format, Object... args) {
		Log.w(TAG, format(format, args));
	}

	public static void e(Throwable t, String format, Object... args) {
		Log.e(TAG, format(format, args), t);
	}

	private static String format(String format, Object... args) {
		if (format == null || args == null || args.length == 0) {
			return String.valueOf(format);
		}
		try {
			return String.format(format, args);
		} catch (RuntimeException e) {
			return format;
		}
	}
}
