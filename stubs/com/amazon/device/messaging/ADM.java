/*
 * Stand-in (not the real ADM): the device's Amazon Device Messaging service, which is not served.
 * Supported on a device whose manufacturer is "Amazon"; startRegister gives the app a new
 * registration id, keeps it for getRegistrationId, and delivers it as the ADM service does: a
 * "com.amazon.device.messaging.intent.REGISTRATION" broadcast to the app with "registration_id".
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

public class ADM {

	public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
	private static final String KEY = "registration_id";

	private final Context context;

	public ADM(Context context) {
		this.context = context.getApplicationContext();
	}

	private SharedPreferences store() {
		return context.getSharedPreferences("stand-in.adm", Context.MODE_PRIVATE);
	}

	public boolean isSupported() {
		return "Amazon".equals(Build.MANUFACTURER);
	}

	/** The id given by the last startRegister, or null before one. */
	public String getRegistrationId() {
		return store().getString(KEY, null);
	}

	public void startRegister() {
		String id = "amzn1.adm-registration.v3." + UUID.randomUUID().toString().replace("-", "");
		store().edit().putString(KEY, id).commit();
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.putExtra(KEY, id);
		context.sendBroadcast(intent);
	}
}
