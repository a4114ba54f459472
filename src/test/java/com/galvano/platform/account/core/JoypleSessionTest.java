package com.galvano.platform.account.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dorrolin.shihun.game.GameApp;
import com.galvano.platform.AuthType;
import com.galvano.platform.Galvano;
import com.galvano.platform.SdkTestSupport;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.push.JoyplePushService;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class JoypleSessionTest {
	private Activity activity;

	/** What a status callback received. */
	static class Status implements JoypleSession.JoypleStatusCallback, Callable<Boolean> {
		JoypleSession session;
		JoypleSession.State state;
		JoypleException exception;

		public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
			this.session = session;
			this.state = state;
			this.exception = exception;
		}

		public Boolean call() {
			return state != null;
		}
	}

	@Before
	public void setUp() throws Exception {
		activity = SdkTestSupport.start();
	}

	private Status login() throws Exception {
		Status status = new Status();
		Joyple.getInstance().loginWithType(activity, AuthType.GUEST, status);
		SdkTestSupport.await(status);
		return status;
	}

	@Test
	public void gameAppStartsTheSdkFromSettings() {
		GameApp app = Robolectric.buildActivity(GameApp.class).setup().get();
		assertEquals(app.getString(com.dorrolin.shihun.game.R.string.galvano_game_code), Galvano.getGameCode());
		assertEquals(app.getApplicationContext(), Galvano.getStaticContext());
		assertEquals(app.getApplicationContext(), Joyple.getContext());
		assertEquals(app.getString(com.dorrolin.shihun.game.R.string.fcm_sender_id), JoyplePushService.getInstance().getFcmSenderId());
	}

	@Test
	public void guestLoginStoresTokensAndOpensSession() throws Exception {
		Status status = login();
		assertEquals(JoypleSession.State.OPEN, status.state);
		assertEquals(JoypleSession.State.OPEN, JoypleSession.getActiveSession().getState());
		assertEquals(status.session.getAccessToken(), Joyple.getInstance().getAccessToken());
		assertNotNull(Joyple.getInstance().getRefreshToken());
		assertTrue(Joyple.getInstance().hasPreferencesToken());
		assertEquals(AuthType.GUEST, Joyple.getInstance().getCurrentAuthType());
		List<StubServer.Recorded> sent = StubServer.requests("/account/login");
		String body = sent.get(sent.size() - 1).bodyText();
		assertTrue(body, body.contains("login_type=1") && body.contains("udid=device-")
				&& body.contains("client_secret=YOUR_CLIENT_SECRET") && !body.contains("access_token"));
	}

	@Test
	public void silentLoginRenewsStoredTokenAndRefusedTokenCloses() throws Exception {
		String first = login().session.getAccessToken();
		Status silent = new Status();
		Joyple.getInstance().loginByUI(activity, JoypleUIType.NONE, silent);
		SdkTestSupport.await(silent);
		assertEquals(JoypleSession.State.OPEN, silent.state);
		assertNotEquals(first, Joyple.getInstance().getAccessToken());

		// the old token is no longer known to the server
		com.galvano.platform.JoypleSharedPreferenceManager.setTokens(activity, first, "stale");
		Status refused = new Status();
		Joyple.getInstance().loginByUI(activity, JoypleUIType.NONE, refused);
		SdkTestSupport.await(refused);
		assertEquals(JoypleSession.State.CLOSED, refused.state);
		assertEquals(-104, refused.exception.getErrorCode());
		assertFalse(Joyple.getInstance().hasPreferencesToken());

		Status none = new Status();
		Joyple.getInstance().loginByUI(activity, JoypleUIType.NONE, none);
		assertEquals(JoypleSession.State.CLOSED, none.state);
		assertEquals(-500, none.exception.getErrorCode());
	}

	@Test
	public void logoutCallsServerClearsTokensAndCloses() throws Exception {
		login();
		Joyple.getInstance().setAuthType(AuthType.JOYPLE);
		int before = StubServer.requests("/account/logout").size();
		Status out = new Status();
		Joyple.getInstance().logout(activity, out);
		SdkTestSupport.await(out);
		assertEquals(JoypleSession.State.CLOSED, out.state);
		assertNull(out.exception);
		assertEquals(before + 1, StubServer.requests("/account/logout").size());
		assertNull(Joyple.getInstance().getAccessToken());
		assertEquals(JoypleSession.State.CLOSED, JoypleSession.getActiveSession().getState());
		// the closed session has no auth type: the one setAuthType stored answers
		assertEquals(AuthType.JOYPLE, Joyple.getInstance().getCurrentAuthType());

		// a second logout has no valid token: the server's refusal reaches the callback
		Status again = new Status();
		Joyple.getInstance().logout(activity, again);
		SdkTestSupport.await(again);
		assertEquals(-104, again.exception.getErrorCode());
	}
}
