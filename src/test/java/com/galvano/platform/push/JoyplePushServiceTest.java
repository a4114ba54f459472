/*
 * Robolectric tests for remote push: initialization picks FCM or ADM by device maker, token
 * registration posts to both the v1 and v2 push paths, and send, status and unregister follow.
 * Some calls fail early without sending any request. setUp resets the singleton's fields by
 * reflection and sets a profile with user key U1, and tearDown restores Build.MANUFACTURER.
 * Because the v2 requests are sent without being awaited, the body and awaitStatus helpers poll.
 */
package com.galvano.platform.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.galvano.platform.JoypleResult;
import com.galvano.platform.JoypleResultCallback;
import com.galvano.platform.SdkTestSupport;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.account.model.local.JoypleData;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class JoyplePushServiceTest {

	/**
	 * Collects one callback result. await returns at once if a result is already held, so a test
	 * that waits twice must clear result first.
	 */
	static class Box<T> implements JoypleResultCallback<T> {
		JoypleResult<T> result;

		public void onResult(JoypleResult<T> r) {
			result = r;
		}

		JoypleResult<T> await() throws Exception {
			SdkTestSupport.await(new Callable<Boolean>() {
				public Boolean call() {
					return result != null;
				}
			});
			return result;
		}
	}

	/**
	 * Captured at construction so tearDown can undo the Amazon test's change to the static field.
	 */
	private final String manufacturer = Build.MANUFACTURER;
	private Activity activity;
	private JoyplePushService push;

	@Before
	public void setUp() throws Exception {
		activity = SdkTestSupport.start();
		StubServer.clearRequests();
		push = JoyplePushService.getInstance();
		// The service is a singleton, so these flags, the token, the receiver and the ADM handle
		// are cleared to let each test initialize from scratch.
		for (String f : new String[]{"_receiverRegistered", "_pushAvailable"}) {
			ReflectionHelpers.setField(push, f, false);
		}
		ReflectionHelpers.setField(push, "_registrationId", "");
		ReflectionHelpers.setField(push, "_receiver", null);
		ReflectionHelpers.setField(push, "_AmazonDeviceMessaging", null);
		// Requests that need a user key read it from this profile, as U1.
		JoypleData.getInstance().setProfile(new JoypleProfile(new JSONObject("{\"user_info\":{\"userkey\":\"U1\"}}")));
	}

	@After
	public void tearDown() {
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
	}

	/** initialize (FCM fails without Play services), then the FCM service's token registers. */
	private void registerWithFcmToken(String token) throws Exception {
		// Under Robolectric the FCM init reports "FCM service unavailable."; the token then
		// arrives through the messaging service's onNewToken, and registration succeeds.
		Box<Void> init = new Box<Void>();
		push.initialize(activity, init);
		assertEquals("FCM service unavailable.", init.await().getErrorMessage());
		Robolectric.setupService(JoypleFirebaseMessagingService.class).onNewToken(token);
		Box<Void> reg = new Box<Void>();
		push.requestRegisterPushToken("U1", reg);
		assertTrue(reg.await().isSuccess());
	}

	/**
	 * Waits until more than index requests are recorded on the path, then parses the body at that
	 * index.
	 */
	private static JSONObject body(final String path, final int index) throws Exception {
		SdkTestSupport.await(new Callable<Boolean>() {
			public Boolean call() {
				return StubServer.requests(path).size() > index;
			}
		});
		return new JSONObject(StubServer.requests(path).get(index).bodyText());
	}

	/** Asks for the status until it reads as expected: the v2 calls that set it are sent unawaited. */
	private void awaitStatus(JoyplePushService.PUSH_STATUS expected) throws Exception {
		JoyplePushService.PUSH_STATUS read = null;
		// Retries for up to 30 seconds with a fresh Box each round, and the final assert reports
		// the last value read.
		for (long end = System.currentTimeMillis() + 30000; read != expected && System.currentTimeMillis() < end; ) {
			Box<JoyplePushService.PUSH_STATUS> status = new Box<JoyplePushService.PUSH_STATUS>();
			push.requestPushStatus(status);
			read = status.await().getContent();
		}
		assertEquals(expected, read);
	}

	@Test
	public void registersSendsAndUnregistersAtPushServer() throws Exception {
		registerWithFcmToken("fcm-1");
		// The v1 body uses uid, gcode, lan and device 1, while the v2 body uses userkey and market
		// 1; both carry the same token.
		JSONObject v1 = body("/push/setting", 0);
		assertEquals("U1", v1.getString("uid"));
		assertEquals("YOUR_GAME_CODE", v1.getString("gcode"));
		assertEquals(1, v1.getInt("device"));
		assertEquals("fcm-1", v1.getString("token"));
		assertEquals("en", v1.getString("lan"));
		JSONObject v2 = body("/push/v2/setting", 0);
		assertEquals("U1", v2.getString("userkey"));
		assertEquals(1, v2.getInt("market"));
		assertEquals("fcm-1", v2.getString("token"));

		Box<Void> send = new Box<Void>();
		push.requestSendMessage("U1", "Hi", "Come back", send);
		assertTrue(send.await().isSuccess());
		assertEquals("Come back", body("/push/send", 0).getString("msg"));
		// The v2 send lists recipients in userkey_list, here just U1.
		assertEquals("U1", body("/push/v2/send", 0).getString("userkey_list"));

		Box<Void> logout = new Box<Void>();
		push.requestUnregisterPushToken(logout);
		assertTrue(logout.await().isSuccess());
		assertEquals("U1", body("/push/logout", 0).getString("uid"));
		// Unregistering posts logout on v1 and status 1 on v2.
		assertEquals(1, body("/push/v2/status/update", 0).getInt("status"));

		Box<Void> refused = new Box<Void>();
		// An empty user key is refused with 1001.
		push.requestRegisterPushToken("", "fcm-1", refused);
		assertEquals(1001, refused.await().getErrorCode());
	}

	@Test
	public void pushStatusTwoReadsAsOff() throws Exception {
		registerWithFcmToken("fcm-2");
		awaitStatus(JoyplePushService.PUSH_STATUS.PUSH_ON);
		Box<Void> off = new Box<Void>();
		push.requestUpdatePushStatus(JoyplePushService.PUSH_STATUS.PUSH_OFF, off);
		assertTrue(off.await().isSuccess());
		assertEquals("fcm-2", body("/push/off", 0).getString("token"));
		// Turning push off posts the token to /push/off and status 2 on v2, which then reads back
		// as PUSH_OFF.
		assertEquals(2, body("/push/v2/status/update", 0).getInt("status"));
		awaitStatus(JoyplePushService.PUSH_STATUS.PUSH_OFF);

		Box<Void> on = new Box<Void>();
		push.requestUpdatePushStatus(JoyplePushService.PUSH_STATUS.PUSH_ON, on);
		assertTrue(on.await().isSuccess());
		// Index 1 is the second status update; turning push on sends 0.
		assertEquals(0, body("/push/v2/status/update", 1).getInt("status"));
		awaitStatus(JoyplePushService.PUSH_STATUS.PUSH_ON);
	}

	@Test
	public void readinessAndUserKeyChecksFailWithoutRequests() throws Exception {
		// These results are read without await, which shows the callbacks ran synchronously before
		// any request was made. Push status without readiness gives -500.
		Box<Void> noToken = new Box<Void>();
		push.requestRegisterPushToken("U1", noToken);
		assertEquals("FCM regId is NULL.", noToken.result.getErrorMessage());
		Box<Void> send = new Box<Void>();
		push.requestSendMessage("U1", "t", "b", send);
		assertEquals("Push Serivce is not ready!!!", send.result.getErrorMessage());
		Box<JoyplePushService.PUSH_STATUS> status = new Box<JoyplePushService.PUSH_STATUS>();
		push.requestPushStatus(status);
		assertEquals(-500, status.result.getErrorCode());

		registerWithFcmToken("fcm-3");
		body("/push/v2/setting", 0);
		// With the profile cleared, update and unregister both fail on the missing user key, and
		// the request count under "/push/" stays the same.
		JoypleData.getInstance().setProfile(null);
		int sent = StubServer.requests("/push/").size();
		Box<Void> update = new Box<Void>();
		push.requestUpdatePushStatus(JoyplePushService.PUSH_STATUS.PUSH_OFF, update);
		assertEquals("UserKey is null!!!", update.result.getErrorMessage());
		Box<Void> logout = new Box<Void>();
		push.requestUnregisterPushToken(logout);
		assertEquals("UserKey is null!!!", logout.result.getErrorMessage());
		assertEquals(sent, StubServer.requests("/push/").size());
	}

	@Test
	public void amazonDeviceRegistersThroughAdm() throws Exception {
		// With the maker set to Amazon, init succeeds with an ADM registration id, and registering
		// sends device 22 in the v1 setting.
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
		Box<Void> init = new Box<Void>();
		push.initialize(activity, init);
		assertTrue(init.await().isSuccess());
		RegistrationID id = push.getRegistrationID();
		assertEquals(RegistrationID.TYPE.ADM, ReflectionHelpers.getField(id, "_type"));
		assertTrue(id.getRegistrationID().startsWith("amzn1.adm-registration"));

		Box<Void> reg = new Box<Void>();
		push.requestRegisterPushToken("U1", reg);
		assertTrue(reg.await().isSuccess());
		assertEquals(22, body("/push/setting", 0).getInt("device"));

		// a message, as the device service hands it to the app
		Intent message = new Intent("com.amazon.device.messaging.intent.RECEIVE").setPackage(activity.getPackageName());
		message.putExtra("title", "Sale");
		message.putExtra("body", "Half price today");
		activity.sendBroadcast(message);
		// Idling the main looper delivers the broadcast, so the notification exists before shown
		// reads it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Sale: Half price today", shown());
	}

	@Test
	public void fcmServiceHandsOnTokenAndShowsMessage() throws Exception {
		Box<Void> init = new Box<Void>();
		push.initialize(activity, init);
		init.await();
		// Clears the failed init result so the second await waits for the success callback that
		// onNewToken triggers.
		init.result = null;
		JoypleFirebaseMessagingService service = Robolectric.setupService(JoypleFirebaseMessagingService.class);
		service.onNewToken("fcm-4");
		assertTrue(init.await().isSuccess());
		assertEquals("fcm-4", push.getRegistrationID().getRegistrationID());
		assertEquals(RegistrationID.TYPE.FCM, ReflectionHelpers.getField(push.getRegistrationID(), "_type"));

		Bundle data = new Bundle();
		data.putString("title", "Event");
		data.putString("body", "Double rewards today");
		// A data message with a title and body is turned into one notification.
		service.onMessageReceived(new RemoteMessage(data));
		assertEquals("Event: Double rewards today", shown());
	}

	/** The one notification on show, as "title: text". */
	private String shown() {
		// Asserts exactly one notification is on show, so a duplicate or a missing post fails
		// here.
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		assertEquals(1, shown.size());
		return shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT);
	}
}
