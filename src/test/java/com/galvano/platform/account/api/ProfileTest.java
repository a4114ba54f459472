/*
 * Tests the Profile request methods against StubServer, starting from a guest session opened in
 * setUp. Rec serves as receiver, result callback and wait condition at once. The private await
 * checks that the latest dialog is showing as a request starts and hidden once the answer is in.
 * Each test then reads the last request StubServer recorded for a path and checks its query or
 * body, along with the event, error code and message Rec received. Setting the stored tokens to
 * refused values shows which requests send them instead of the session's token.
 */
package com.galvano.platform.account.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.galvano.platform.AuthType;
import com.galvano.platform.Galvano;
import com.galvano.platform.JoypleResult;
import com.galvano.platform.JoypleResultCallback;
import com.galvano.platform.JoypleSharedPreferenceManager;
import com.galvano.platform.SdkTestSupport;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.model.local.JoypleData;
import com.galvano.platform.push.JoyplePushService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	private Activity activity;
	private String userKey;

	/** What a receiver or result callback received. */
	static class Rec implements JoypleEventReceiver, JoypleResultCallback<Object>, Callable<Boolean> {
		JoypleEvent event;
		int code;
		String type;
		JSONObject data;
		JoypleResult<?> result;

		public void onSuccessEvent(JoypleEvent event, JSONObject data) {
			this.event = event;
			this.data = data;
		}

		public void onFailedEvent(JoypleEvent event, int errorCode, String errorMessage) {
			this.event = event;
			code = errorCode;
			// The error message goes into type, which the tests compare with names such as
			// INVALID_TOKEN.
			type = errorMessage;
		}

		public void onResult(JoypleResult<Object> result) {
			this.result = result;
		}

		public Boolean call() {
			return event != null || result != null;
		}
	}

	@Before
	public void setUp() throws Exception {
		activity = SdkTestSupport.start();
		final JoypleSession[] opened = new JoypleSession[1];
		// Logs in as a guest and waits until the status callback has passed a session, whatever
		// its state.
		Joyple.getInstance().loginWithType(activity, AuthType.GUEST, new JoypleSession.JoypleStatusCallback() {
			public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
				opened[0] = session;
			}
		});
		SdkTestSupport.await(new Callable<Boolean>() {
			public Boolean call() {
				return opened[0] != null;
			}
		});
		userKey = null;
	}

	/** Waits for the answer and checks the progress bar was shown and is hidden again. */
	private Rec await(Rec rec) throws Exception {
		// Checked before any waiting, so the request call itself must put the dialog up.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		SdkTestSupport.await(rec);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		return rec;
	}

	private StubServer.Recorded last(String path) {
		List<StubServer.Recorded> sent = StubServer.requests(path);
		// Returns the most recent request to the path; with none recorded, get throws.
		return sent.get(sent.size() - 1);
	}

	@Test
	public void requestProfileKeepsProfileAndSavesGuestFlag() throws Exception {
		// The stored guest flag is set to false, so the later isGuestUser check shows that the
		// profile request wrote it back.
		JoypleSharedPreferenceManager.setIsGuest(activity, false);
		// The push service gets registration id reg-1, so the push setting sent after the profile
		// can be checked for it.
		JoyplePushService.getInstance().initialize(activity, null);
		Bundle reg = new Bundle();
		reg.putString(JoyplePushService.PROPERTY_REG_ID, "reg-1");
		JoyplePushService.getInstance().onReceiveResult(Activity.RESULT_OK, reg);
		// Counts the push settings already sent, so the wait below ends only at one sent after the
		// profile.
		final int pushes = StubServer.requests("/push/setting").size();
		Rec rec = new Rec();
		Profile.requestProfile(activity, rec);
		await(rec);
		SdkTestSupport.await(new Callable<Boolean>() {
			public Boolean call() {
				return StubServer.requests("/push/setting").size() > pushes;
			}
		});
		String push = last("/push/setting").bodyText();
		// The push setting carries the profile's user key and the registration id.
		assertTrue(push, push.contains(Profile.getLoginUserKey()) && push.contains("reg-1"));
		assertEquals(JoypleEvent.PROFILE, rec.event);
		assertTrue(rec.data.has("devices") && rec.data.has("games"));
		assertTrue(Joyple.getInstance().isGuestUser());
		assertEquals(rec.data.getJSONObject("user_info").getString("userkey"), Profile.getLoginUserKey());
		assertEquals(1, Profile.getDevices().size());
		String query = last("/account/profile").query;
		// The full scope is user_info,services,devices,games, with each comma URL-encoded as %2C,
		// and the query also sends the device id and the access token.
		assertTrue(query, query.contains("scope=user_info%2Cservices%2Cdevices%2Cgames")
				&& query.contains("udid=device-") && query.contains("access_token=" + Joyple.getInstance().getAccessToken()));

		Rec some = new Rec();
		Profile.requestProfileUserInfoServices(activity, some);
		await(some);
		// The narrower scope ends at services, with the next parameter right after it.
		assertTrue(last("/account/profile").query.contains("scope=user_info%2Cservices&"));
		// With devices left out of the scope, the stored device list becomes null.
		assertNull(Profile.getDevices());
		assertEquals(1, Profile.getService("guest").isConnected());
	}

	@Test
	public void profileSendsSessionTokenAndChangeFailsWithServerError() throws Exception {
		// Stores tokens the server refuses.
		JoypleSharedPreferenceManager.setTokens(activity, "refused", "refused");
		Rec rec = new Rec();
		Profile.requestProfile(activity, rec);
		// the profile request sends the session's token, which is still valid
		await(rec);
		assertEquals(JoypleEvent.PROFILE, rec.event);
		Rec change = new Rec();
		Profile.requestGreetingChange(activity, "hi", change);
		await(change);
		// The greeting change uses the stored token, so it fails with -104 and INVALID_TOKEN.
		assertEquals(JoypleEvent.GREETING_CHANGE_FAILED, change.event);
		assertEquals(-104, change.code);
		assertEquals("INVALID_TOKEN", change.type);
	}

	@Test
	public void unreachableServerFailsTheProfile() throws Exception {
		String api = Galvano.getApiUrl();
		// Points the API at port 1, where no connection can be made, and restores the URL in
		// finally so later tests reach the server.
		ReflectionHelpers.setStaticField(Galvano.class, "_apiUrl", "https://api.galvano.example:1");
		Rec rec = new Rec();
		try {
			Profile.requestProfile(activity, rec);
			await(rec);
		} finally {
			ReflectionHelpers.setStaticField(Galvano.class, "_apiUrl", api);
		}
		assertEquals(JoypleEvent.PROFILE_FAILED, rec.event);
		// A request that never reaches the server fails with -500.
		assertEquals(-500, rec.code);
	}

	@Test
	public void enrollThenAccountAndPasswordRequests() throws Exception {
		Rec enroll = await(enroll("a@example.com", "pw1"));
		assertEquals(JoypleEvent.ENROLL_ACCOUNT, enroll.event);
		assertEquals(AuthType.JOYPLE, Joyple.getInstance().getCurrentAuthType());
		String body = last("/account/link").bodyText();
		// Enroll posts login_type=3, the password as sns_key and the URL-encoded email as uid.
		assertTrue(body, body.contains("login_type=3") && body.contains("sns_key=pw1") && body.contains("uid=a%40example.com"));
		// Enrolling the same email a second time fails with -113.
		assertEquals(-113, await(enroll("a@example.com", "x")).code);

		Rec exists = new Rec();
		Profile.requestCheckExistAccount(activity, "a@example.com", exists);
		assertEquals(JoypleEvent.UNIQUE_ACCOUNT_FAILED, await(exists).event);
		assertEquals(-113, exists.code);
		// The existence check sends the client secret from the app resources in its query.
		assertTrue(last("/account/check").query.contains("client_secret=YOUR_CLIENT_SECRET"));
		Rec unique = new Rec();
		Profile.requestCheckExistAccount(activity, "b@example.com", unique);
		assertEquals(JoypleEvent.UNIQUE_ACCOUNT, await(unique).event);

		Rec find = new Rec();
		Profile.requestFindPassword(activity, "a@example.com", find);
		assertEquals(JoypleEvent.FIND_PASSWORD, await(find).event);
		String query = last("/account/find_pw").query;
		// Find-password sends the language and no access token.
		assertTrue(query, query.contains("lan=en") && !query.contains("access_token"));
		Rec unknown = new Rec();
		Profile.requestFindPassword(activity, "nobody@example.com", unknown);
		// An unknown email fails with -102 and NOT_EXIST_EMAIL.
		assertEquals(-102, await(unknown).code);
		assertEquals("NOT_EXIST_EMAIL", unknown.type);

		Rec edit = new Rec();
		Profile.requestEditPassword(activity, "pw2", edit);
		assertEquals(JoypleEvent.EDIT_PASSWORD, await(edit).event);
		Rec wrong = new Rec();
		// pw1 no longer matches once the edit set pw2, so the check fails with -105.
		Profile.requestCheckPassword(activity, "pw1", wrong);
		assertEquals(JoypleEvent.CHECK_PASSWORD_FAILED, await(wrong).event);
		assertEquals(-105, wrong.code);
		Rec right = new Rec();
		Profile.requestCheckPassword(activity, "pw2", right);
		assertEquals(JoypleEvent.CHECK_PASSWORD, await(right).event);

		Rec email = new Rec();
		Profile.requestEditAccount(activity, "c@example.com", email);
		assertEquals(JoypleEvent.EDIT_ACCOUNT, await(email).event);
		Rec auth = new Rec();
		Profile.requestSendAuthEmail(activity, auth);
		assertEquals(JoypleEvent.SEND_AUTH_EMAIL, await(auth).event);
		// The auth email query has lan directly followed by the access token.
		assertTrue(last("/account/auth_email").query.contains("lan=en&access_token="));
	}

	private Rec enroll(String email, String password) {
		Rec rec = new Rec();
		Profile.requestEnrollAccount(activity, email, password, rec);
		return rec;
	}

	@Test
	public void missingGameExistsFailsWithMinus500() throws Exception {
		Rec rec = new Rec();
		// An empty email fails the check with -500, and the message is the event's name.
		Profile.requestCheckExistAccount(activity, "", rec);
		await(rec);
		assertEquals(JoypleEvent.UNIQUE_ACCOUNT_FAILED, rec.event);
		assertEquals(-500, rec.code);
		assertEquals("UNIQUE_ACCOUNT_FAILED", rec.type);
	}

	@Test
	public void nicknameGreetingAndAdditionalChanges() throws Exception {
		Rec nick = new Rec();
		Profile.requestNicknameChange(activity, "Hero", nick);
		assertEquals("Hero", await(nick).data.getString("nickname"));
		Rec empty = new Rec();
		// A blank nickname fails with -107.
		Profile.requestNicknameChange(activity, " ", empty);
		assertEquals(JoypleEvent.NICK_NAME_CHANGE_FAILED, await(empty).event);
		assertEquals(-107, empty.code);

		Rec greet = new Rec();
		Profile.requestGreetingChange(activity, "hello", greet);
		assertEquals(JoypleEvent.GREETING_CHANGE, await(greet).event);
		assertEquals("hello", greet.data.getString("greeting"));

		Rec add = new Rec();
		Profile.requestAdditionalChange(activity, 2, 0, add);
		assertEquals(JoypleEvent.ADDITIONAL_CHANGE, await(add).event);
		String body = last("/account/additional").bodyText();
		// Gender 2 with birthday 0 sends the gender and leaves the birthday out.
		assertTrue(body, body.contains("gender=2") && !body.contains("birthday"));
		// the server's error is not read here: any failure is -500
		JoypleSharedPreferenceManager.setTokens(activity, "refused", "refused");
		Rec failed = new Rec();
		Profile.requestAdditionalChange(activity, 0, 19990101, failed);
		assertEquals(-500, await(failed).code);
		assertEquals("ADDITIONAL_CHANGE_FAILED", failed.type);
	}

	@Test
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void updateProfileImageUploadsTheFile() throws Exception {
		// Writes a small file whose bytes can be found in the multipart body.
		File file = new File(activity.getCacheDir(), "face.png");
		FileOutputStream out = new FileOutputStream(file);
		out.write("PNGDATA-123".getBytes());
		out.close();
		Rec rec = new Rec();
		// The raw cast lets Rec, a JoypleResultCallback<Object>, be passed to this method.
		Profile.requestUpdateProfileImage(activity, file, (JoypleResultCallback) rec);
		await(rec);
		assertTrue(rec.result.isSuccess());
		StubServer.Recorded sent = last("/account/profile_img");
		assertTrue(sent.contentType.startsWith("multipart/form-data"));
		// The body carries the file name in the part header and the file's bytes.
		assertTrue(sent.bodyText().contains("filename=\"face.png\"") && sent.bodyText().contains("PNGDATA-123"));

		// no file: nothing reaches the server, the failure carries the response code
		Rec missing = new Rec();
		Profile.requestUpdateProfileImage(activity, new File(file.getParent(), "none.png"), (JoypleResultCallback) missing);
		await(missing);
		assertFalse(missing.result.isSuccess());
		// The message is UPDATE_PROFILE_IMAGE_FAILED.
		assertEquals("UPDATE_PROFILE_IMAGE_FAILED", missing.result.getErrorMessage());
	}

	@Test
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void checkUserkeyNumberType() throws Exception {
		Rec numeric = new Rec();
		// A numeric key succeeds at once, with no wait and no request.
		Profile.checkUserkeyNumberType(activity, "100001", (JoypleResultCallback) numeric);
		assertTrue(numeric.result.isSuccess());

		int before = StubServer.requests("/account/profile").size();
		// an empty user key is not a number: the profile is asked for again
		Rec empty = new Rec();
		Profile.checkUserkeyNumberType(activity, "", (JoypleResultCallback) empty);
		await(empty);
		assertTrue(empty.result.isSuccess());
		// Exactly one more profile request was sent, and the profile is now cached.
		assertEquals(before + 1, StubServer.requests("/account/profile").size());
		assertTrue(JoypleData.getInstance().getProfile() != null);

		// signed out, the profile request is refused and its error is the result
		final Rec out = new Rec();
		// Logs out and waits on the callback, using event only as a done flag.
		Joyple.getInstance().logout(activity, new JoypleSession.JoypleStatusCallback() {
			public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
				out.event = JoypleEvent.PROFILE;
			}
		});
		SdkTestSupport.await(out);
		Rec refused = new Rec();
		Profile.checkUserkeyNumberType(activity, "", (JoypleResultCallback) refused);
		await(refused);
		// The refused profile's -104 and INVALID_TOKEN come back as the result.
		assertEquals(-104, refused.result.getErrorCode());
		assertEquals("INVALID_TOKEN", refused.result.getErrorMessage());
	}
}
