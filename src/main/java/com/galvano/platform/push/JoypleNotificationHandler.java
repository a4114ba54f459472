/*
 * Turns a push message into a system notification. onReceive first drops background-only messages
 * while the game is in the foreground. It then makes sure the channel exists, looks up the small
 * and large icons from names kept in shared preferences, and attaches the game's launch intent
 * before posting. The notification id also serves as the PendingIntent request code.
 */
package com.galvano.platform.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.JoypleSharedPreferenceManager;

/**
 * Shows a push message as a notification, with the icons named by setNotificationIconStyle
 * (the app's icon when none is named), opening the game when touched.
 */
public class JoypleNotificationHandler {

	private static final String TAG = "[JoypleNotificationHandler] ";
	static final String CHANNEL_ID = "joyple_push";

	/**
	 * The holder class creates the single instance on first use of getInstance, without locking,
	 * because class initialization runs once.
	 */
	private static final class JoypleNotificationHandlerHolder {
		public static final JoypleNotificationHandler instance = new JoypleNotificationHandler();
	}

	public static JoypleNotificationHandler getInstance() {
		return JoypleNotificationHandlerHolder.instance;
	}

	private JoypleNotificationHandler() {
	}

	public void onReceive(Context context, JoyplePushMessage message) {
		if (message.getDisplayType() == JoyplePushMessage.DISPLAY_BACKGROUND_ONLY
				&& JoyplePushService.getInstance().IsForeground()) {
			JoypleLogger.d(TAG + "game is in the foreground, message not shown: %s", message.getTitle());
			return;
		}

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager == null)
			return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Android 8.0 and later need a channel before notifying. Creating it again with the
			// same id does not add a second channel.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
		}

		String packageName = context.getPackageName();
		int smallIcon = context.getResources().getIdentifier(
				JoypleSharedPreferenceManager.getNotificationSmallIconName(context), "drawable", packageName);
		// getIdentifier returns 0 when no drawable has that name, so an unset or wrong name falls
		// back to the app's own icon.
		if (smallIcon == 0) {
			smallIcon = context.getApplicationInfo().icon;
		}

		// A nonzero event id replaces the notification already shown under that id. Event id 0
		// falls back to the current time cut to an int, which differs from message to message.
		int id = message.getEventId() != 0 ? message.getEventId() : (int) System.currentTimeMillis();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(smallIcon)
				.setContentTitle(message.getTitle())
				.setContentText(message.getBody())
				.setAutoCancel(true);

		String largeIconName = JoypleSharedPreferenceManager.getNotificationLargeIconName(context);
		int largeIcon = TextUtils.isEmpty(largeIconName) ? 0
				: context.getResources().getIdentifier(largeIconName, "drawable", packageName);
		// The large icon is optional: an empty name or an unknown drawable leaves it unset instead
		// of falling back.
		if (largeIcon != 0) {
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
		}

		Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (launch != null) {
			// Using the id as the request code keeps the PendingIntents of different notifications
			// apart. FLAG_UPDATE_CURRENT refreshes the one already made with the same id.
			builder.setContentIntent(PendingIntent.getActivity(context, id, launch, PendingIntent.FLAG_UPDATE_CURRENT));
		}

		JoypleLogger.d(TAG + "notify %d : %s", id, message.getTitle());
		manager.notify(id, builder.build());
	}
}
