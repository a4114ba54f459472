package com.galvano.android.utils;

/**
 * Which optional libraries the app carries.
 */
public class ApplicationUtils {

	public static boolean existsGoogleLib() {
		return exists("com.google.android.gms.common.GoogleApiAvailability");
	}

	public static boolean existsFCMLib() {
		return exists("com.google.firebase.messaging.FirebaseMessaging");
	}

	private static boolean exists(String className) {
		try {
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
