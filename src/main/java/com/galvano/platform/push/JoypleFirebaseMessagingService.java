/*
 * Receives FCM callbacks. A new token goes to the push service's registration receiver with the
 * tag FCM, and each incoming message is flattened into a Bundle and handed to the notification
 * handler.
 */
package com.galvano.platform.push;

import android.app.Activity;
import android.os.Bundle;

import com.galvano.android.utils.JoypleLogger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * The app's FCM messaging service (the one isFCMAvailableServices looks for in the manifest): hands
 * a new token to JoyplePushService's RegistrationResultReceiver and shows a received message.
 */
public class JoypleFirebaseMessagingService extends FirebaseMessagingService {

	private static final String TAG = "[JoypleFirebaseMessagingService] ";

	@Override
	public void onNewToken(String token) {
		JoypleLogger.d(TAG + "new token : %s", token);
		RegistrationResultReceiver receiver = JoyplePushService.getInstance().getReceiver();
		// With no receiver set, the token is only logged and then dropped.
		if (receiver == null)
			return;

		Bundle bundle = new Bundle();
		bundle.putString(JoyplePushService.PROPERTY_REG_ID, token);
		bundle.putString(JoyplePushService.PROPERTY_SERVICE_TAG, "FCM");
		// A null or empty token still sends the bundle, but with result code 1 instead of
		// RESULT_OK.
		receiver.send(token == null || token.isEmpty() ? 1 : Activity.RESULT_OK, bundle);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Bundle bundle = new Bundle();
		for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
			bundle.putString(entry.getKey(), entry.getValue());
		}
		// The notification's title and body are put after the data pairs, so they replace data
		// entries named title or body.
		if (remoteMessage.getNotification() != null) {
			bundle.putString("title", remoteMessage.getNotification().getTitle());
			bundle.putString("body", remoteMessage.getNotification().getBody());
		}
		JoypleNotificationHandler.getInstance().onReceive(this, new JoyplePushMessage(this, bundle));
	}
}
