package com.galvano.platform.billing;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the subscriptions paid on this device (payment key -> order id) in shared preferences.
 */
public class BillingUtils {
	private static final String PREFERENCES_NAME = "galvano_billing_local_pay_info";

	public static void saveLocalPayInfo(Context context, String paymentKey, String orderId) {
		preferences(context).edit().putString(paymentKey, orderId).apply();
	}

	/** The recorded subscription of that payment key, or null. */
	public static LocalPayInfo getLocalPayInfo(Context context, String paymentKey) {
		String orderId = preferences(context).getString(paymentKey, null);
		return orderId == null ? null : new LocalPayInfo(orderId);
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
