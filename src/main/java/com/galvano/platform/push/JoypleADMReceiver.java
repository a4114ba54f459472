package com.galvano.platform.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galvano.android.utils.JoypleLogger;

/**
 * The app's ADM handler: receives the registration broadcast of the device's ADM service and hands
 * the registration id to JoyplePushService's RegistrationResultReceiver, and shows a message that
 * the service broadcasts (its fields as extras) as the FCM service shows one.
 */
public class JoypleADMReceiver extends BroadcastReceiver {

	private static final String TAG = "[JoypleADMReceiver] ";

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.amazon.device.messaging.intent.RECEIVE".equals(intent.getAction())) {
			JoypleNotificationHandler.getInstance().onReceive(context, new JoyplePushMessage(context, intent.getExtras()));
			return;
		}
		String registrationId = intent.getStringExtra("registration_id");
		JoypleLogger.d(TAG + "registration id : %s", registrationId);

		RegistrationResultReceiver receiver = JoyplePushService.getInstance().getReceiver();
		if (receiver == null)
			return;

		Bundle bundle = new Bundle();
		bundle.putString(JoyplePushService.PROPERTY_REG_ID, registrationId);
		bundle.putString(JoyplePushService.PROPERTY_SERVICE_TAG, "ADM");
		receiver.send(registrationId == null || registrationId.isEmpty() ? 1 : Activity.RESULT_OK, bundle);
	}
}
