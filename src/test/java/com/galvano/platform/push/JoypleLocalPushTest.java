/*
 * Robolectric tests for local notifications from the push service singleton: shown at once,
 * delayed by an exact alarm, held back while the game is in the foreground, and cancelled. They
 * observe the shadow NotificationManager and AlarmManager and the event IDs kept in shared
 * preferences. setUp clears the cached preferences static so stored IDs start empty in each test.
 */
package com.galvano.platform.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dorrolin.shihun.game.R;
import com.galvano.platform.JoypleSharedPreferenceManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class JoypleLocalPushTest {

	private Context context;
	private JoyplePushService push;
	private NotificationManager nm;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		// Clears the cached preferences so IDs saved by an earlier test are not read back through
		// a stale instance.
		ReflectionHelpers.setStaticField(JoypleSharedPreferenceManager.class, "mPreferences", null);
		context = RuntimeEnvironment.getApplication();
		push = JoyplePushService.getInstance();
		nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void noDelayShowsAtOnceWithNamedIcons() {
		push.setNotificationIconStyle(context, "ic_launcher", "ic_launcher");
		// A delay of 0 posts notification 7 at once, with no alarm and no stored event ID; the
		// icon names resolve to drawables by name.
		push.sendLocalPush(context, 7, true, 0, "Energy", "Your energy is full");

		Notification n = shadowOf(nm).getNotification(7);
		assertEquals("Energy", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("Your energy is full", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		assertEquals(R.drawable.ic_launcher, n.getSmallIcon().getResId());
		assertNotNull(n.getLargeIcon());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertTrue(JoypleSharedPreferenceManager.getLocalPushEventIDs(context).isEmpty());
	}

	@Test
	public void delayedPushSetsExactAlarmWhoseBroadcastShows() throws Exception {
		long before = System.currentTimeMillis();
		// A 30-second delay schedules an RTC_WAKEUP alarm at now plus 30000 ms. The bounds allow
		// for the clock moving during the call, the ID is stored, and nothing is shown yet.
		push.sendLocalPush(context, 8, true, 30, "Build", "Your castle is ready");

		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertTrue(alarm.triggerAtTime >= before + 30000 && alarm.triggerAtTime <= System.currentTimeMillis() + 30000);
		assertEquals(Collections.singletonList(8), JoypleSharedPreferenceManager.getLocalPushEventIDs(context));
		assertNull(shadowOf(nm).getNotification(8));

		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("com.galvano.platform.push.LOCAL_PUSH_RECEIVE", fired.getAction());
		// Firing the PendingIntent and idling the main looper delivers the LOCAL_PUSH_RECEIVE
		// broadcast, which posts the notification.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Build", String.valueOf(shadowOf(nm).getNotification(8).extras.getCharSequence(Notification.EXTRA_TITLE)));
	}

	@Test
	public void notAlwaysShowsOnlyInBackground() {
		// Resets the static lifecycle flag and marks the receiver as registered, so initialize
		// runs its lifecycle setup for this activity.
		ReflectionHelpers.setStaticField(JoyplePushService.class, "REGISTER_ACTIVITY_LIFECYCLED", new AtomicBoolean(false));
		ReflectionHelpers.setField(push, "_receiverRegistered", true);
		ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).create();
		push.initialize(game.get(), null);
		game.start().resume();
		// With the third argument false, the push is dropped while the activity is resumed and
		// shown once it is paused.
		push.sendLocalPush(context, 5, false, 0, "Raid", "Boss appeared");
		assertNull(shadowOf(nm).getNotification(5));

		game.pause();
		push.sendLocalPush(context, 5, false, 0, "Raid", "Boss appeared");
		assertNotNull(shadowOf(nm).getNotification(5));
	}

	@Test
	public void cancelRemovesAlarmsAndIds() {
		// Three delayed pushes schedule three alarms. Cancelling 2 removes its alarm and ID and
		// keeps 1 and 3 in order, and cancelAlllocalPush clears the rest.
		push.sendLocalPush(context, 1, true, 60, "a", "a");
		push.sendLocalPush(context, 2, true, 60, "b", "b");
		push.sendLocalPush(context, 3, true, 60, "c", "c");
		assertEquals(3, alarms.getScheduledAlarms().size());

		push.cancelLocalPush(context, 2);
		assertEquals(Arrays.asList(1, 3), JoypleSharedPreferenceManager.getLocalPushEventIDs(context));
		assertEquals(2, alarms.getScheduledAlarms().size());

		push.cancelAlllocalPush(context);
		assertTrue(JoypleSharedPreferenceManager.getLocalPushEventIDs(context).isEmpty());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
