package com.galvano.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.galvano.platform.Galvano;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Device facts for the SDK's requests, read through Galvano's static context.
 */
public class DeviceUtilsManager {

	private static final class DeviceUtilsManagerHolder {
		private static final DeviceUtilsManager instance = new DeviceUtilsManager();
	}

	public static DeviceUtilsManager getInstance() {
		return DeviceUtilsManagerHolder.instance;
	}

	private Context getContext() {
		return Galvano.getStaticContext();
	}

	/** The Android ID, or "" without a context. */
	public String getDeviceId() {
		Context context = getContext();
		if (context == null) {
			return "";
		}
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	/** A stable id derived from the Android ID and the app's package. */
	public String getJoypleDeviceId() {
		Context context = getContext();
		String pkg = context == null ? "" : context.getPackageName();
		return UUID.nameUUIDFromBytes((getDeviceId() + pkg).getBytes()).toString();
	}

	public String getMcc() {
		return getMcc(getContext());
	}

	/** The mobile country code of the network operator, or "" when there is none. */
	public static String getMcc(Context context) {
		if (context == null) {
			return "";
		}
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = tm == null ? null : tm.getNetworkOperator();
		if (TextUtils.isEmpty(operator) || operator.length() < 3) {
			return "";
		}
		return operator.substring(0, 3);
	}

	public String getLocale() {
		return Locale.getDefault().toString();
	}

	/** The first IPv4 address that is not a loopback, or "". */
	public String getLocalIpAddress() {
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			JoypleLogger.d("getLocalIpAddress : " + e);
		}
		return "";
	}

	/** True when an su binary is found in the usual places. */
	public boolean isRooted() {
		String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"};
		for (String path : paths) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

	/** True when every permission of the list is granted to this app. */
	public static boolean isValidPermissions(Context context, List<String> permissions) {
		for (String permission : permissions) {
			if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}
}
