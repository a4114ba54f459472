/*
 * Turns a fired local-push broadcast into a notification: the intent's extras become a
 * JoyplePushMessage, which the shared JoypleNotificationHandler instance receives.
 */
package com.galvano.platform.push.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galvano.platform.push.JoyplePushMessage;
import com.galvano.platform.push.JoypleNotificationHandler;

/**
 * Receives the alarm that JoyplePushService.sendLocalPush sets ("com.galvano.platform.push.LOCAL_PUSH_RECEIVE")
 * and shows its message.
 */
public class JoypleLocalPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// An intent without extras carries no message fields, so it is dropped instead of building
		// a message of empty defaults.
		if (bundle == null)
			return;

		JoypleNotificationHandler.getInstance().onReceive(context, new JoyplePushMessage(context, bundle));
	}
}
