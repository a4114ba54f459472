package com.galvano.platform.account.internal;

import android.app.Activity;

import com.galvano.platform.JoypleDialog;

/**
 * The SDK's message boxes.
 */
public class MessageUtils {

	/** Shows the message with one confirm button, unless the activity is closing. */
	public static void alert(Activity activity, String message) {
		if (activity.isFinishing())
			return;

		new JoypleDialog.Builder(activity).setMainContent(message).create().show();
	}
}
