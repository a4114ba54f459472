/*
 * Drives the channel platform the way the game's engine does, through the static platform JniProxy
 * hands out, against a local HTTP server whose requests the tests count by path. setUp starts that
 * server, clears the engine's recorded callbacks, builds GameApp, gives the device a new
 * ANDROID_ID, drops the stored profile and installs a new ChannelPlatform, so every test starts
 * signed out. The helpers chain: signIn waits for the engine's onLogined(0) record, submitForm
 * fills and clicks the shown account dialog, and link opens the account centre and submits that
 * form. Request counts are read before an action and compared after, so requests already in the
 * log do not change the checks.
 */
package com.galvano.samurai;

import static com.galvano.platform.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.dorrolin.shihun.game.AppsFlyerManager;
import com.dorrolin.shihun.game.ChannelPlatformInterface;
import com.dorrolin.shihun.game.GameApp;
import com.dorrolin.shihun.game.JniProxy;
import com.dorrolin.shihun.game.R;
import com.galvano.android.utils.DeviceUtilsManager;
import com.galvano.platform.AuthType;
import com.galvano.platform.Galvano;
import com.galvano.platform.JoypleSharedPreferenceManager;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.model.local.JoypleData;
import com.galvano.platform.account.ui.JoypleCustomerServiceActivity;
import com.galvano.platform.billing.GalvanoIabService;
import com.galvano.platform.push.JoyplePushService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import onlysdk.framework.enumtype.UserActionResultCode;
import onlysdk.framework.enumtype.UserFunctionType;
import onlysdk.framework.listener.UserActionListener;
import onlysdk.framework.protocol.OnlySDKAgent;
import onlysdk.framework.protocol.OnlySDKUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stub.BillingApi;
import stub.Engine;
import stub.StoreService;
import stub.StubServer;

/** The channel plug-in's jobs as the game reaches them: JniProxy's platform, the engine's records. */
@RunWith(RobolectricTestRunner.class)
public class ChannelPlatformTest {
	private GameApp app;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		Engine.reset();
		app = Robolectric.buildActivity(GameApp.class).setup().get();
		// Each test gets its own ANDROID_ID; duplicateAccountMergesOnlyWhenDupTypeIs2 calls this
		// again before a second guest sign-in.
		newDevice();
		// Drops any profile held in the process so no earlier test's login carries over.
		JoypleData.getInstance().setProfile(null);
		// what GameApp does when channel_sdk_on is true
		Method setPlatform = JniProxy.class.getDeclaredMethod("setPlatform", ChannelPlatformInterface.class);
		// setPlatform is static (it is invoked with a null receiver) and not reachable directly,
		// so it is opened with setAccessible.
		setPlatform.setAccessible(true);
		setPlatform.invoke(null, new ChannelPlatform(app));
	}

	/** As the engine reaches the platform: through JniProxy, once it is set. */
	private static ChannelPlatformInterface platform() {
		return JniProxy.getPlatform();
	}

	private void newDevice() {
		// System.nanoTime makes each call's id different, for example device-815204711.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + System.nanoTime());
	}

	private void signIn(String loginType) throws Exception {
		// Does not return until the engine has recorded a login callback with code 0, so a failed
		// sign-in leaves the await waiting.
		platform().login(loginType);
		await(() -> Engine.calls().contains("onLogined(0)"));
	}

	private static int sent(String path) {
		return StubServer.requests(path).size();
	}

	/** The account form (sign-in or profile screen) on show, or null. */
	private static Dialog form() {
		// The dialogs listed may have been closed since, so isShowing is checked, and the primary
		// button's id tells the account form apart from progress and other dialogs.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(R.id.joyple_account_primary_btn) != null) {
				return d;
			}
		}
		return null;
	}

	private static Dialog submitForm(int button, String email, String password) throws Exception {
		// The form opens asynchronously after the platform call, so its fields are only read once
		// it is on show.
		await(() -> form() != null);
		Dialog form = form();
		((TextView) form.findViewById(R.id.joyple_account_email_edt)).setText(email);
		((TextView) form.findViewById(R.id.joyple_account_pw_edt)).setText(password);
		form.findViewById(button).performClick();
		return form;
	}

	/** Links an email account in the account centre and waits for the server's answer. */
	private void link(String email) throws Exception {
		// Taken before the submit so the wait below only passes on this link's own request.
		int links = sent("/account/link");
		platform().enterPlatformCenter();
		submitForm(R.id.joyple_account_primary_btn, email, "pw");
		// the progress shown while the server answers (and any merge that follows) has closed
		await(() -> sent("/account/link") > links && !ShadowDialog.getLatestDialog().isShowing());
		// Runs what the closing dialogs posted to the main looper, so the callers' asserts see its
		// effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void guestSignInReachesTheEngineAndSwitchingAccountClearsIt() throws Exception {
		// an Amazon device: push has a registration id (ADM) for the sign-in to register
		String manufacturer = Build.MANUFACTURER;
		// Build.MANUFACTURER is static final; ReflectionHelpers overwrites it for this block and
		// the finally restores it for later tests.
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
		try {
			JoyplePushService.getInstance().initialize(app, result -> { });
			await(() -> JoyplePushService.getInstance().getRegistrationID() != null);
			signIn("guest");
			await(() -> sent("/push/setting") > 0);
		} finally {
			ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
		}
		List<StubServer.Recorded> settings = StubServer.requests("/push/setting");
		// The last /push/setting body is the one sent by this sign-in; its uid and token are
		// checked against the platform and push service.
		JSONObject registered = new JSONObject(settings.get(settings.size() - 1).bodyText());
		assertEquals(platform().getUserID(), registered.getString("uid"));
		assertEquals(JoyplePushService.getInstance().getRegistrationID().getRegistrationID(), registered.getString("token"));
		assertNull(form());
		assertTrue(platform().isLogined());
		assertTrue(platform().isGuest());
		assertEquals(AuthType.GUEST.getLoginType(), platform().GetLoginType());
		assertEquals(Profile.getLoginUserKey(), platform().getUserID());
		assertEquals(Joyple.getInstance().getAccessToken(), platform().getSessionId());
		// The device id the platform reports through AppsFlyerManager.GetJDID matches
		// DeviceUtilsManager's.
		assertEquals(DeviceUtilsManager.getInstance().getJoypleDeviceId(), AppsFlyerManager.GetJDID());

		// Switching account signs out: the engine hears onLogout and the user id and session id
		// become empty strings, not null.
		platform().changeAccount();
		await(() -> Engine.calls().contains("onLogout()"));
		assertFalse(platform().isLogined());
		assertEquals("", platform().getUserID());
		assertEquals("", platform().getSessionId());
	}

	@Test
	public void unreachableServerFailsGuestSignInAndProfileForTheListener() throws Exception {
		// Collects every result code the user plug-in reports, in order.
		List<UserActionResultCode> codes = new ArrayList<>();
		OnlySDKUser user = OnlySDKAgent.getAgent().init(app, new UserActionListener() {
			@Override
			public void onUserActionResult(UserActionResultCode code, String msg, HashMap<String, String> infos) {
				codes.add(code);
			}
		});
		HashMap<String, String> guest = new HashMap<>();
		guest.put("loginType", "guest");
		String api = Galvano.getApiUrl();
		String unreachable = "https://api.galvano.example:1";
		// Without stored tokens the first login cannot go the token route and must sign in as a
		// guest against the server.
		JoypleSharedPreferenceManager.clearTokens(app);
		try {
			// _apiUrl is the private static base url; pointing it at an unreachable address makes
			// the first guest login fail outright.
			ReflectionHelpers.setStaticField(Galvano.class, "_apiUrl", unreachable);
			user.login(guest);
			await(() -> codes.size() == 1);
			// the sign-in reaches the server (its answer waits for the main looper), the profile can't
			ReflectionHelpers.setStaticField(Galvano.class, "_apiUrl", api);
			int logins = sent("/account/login");
			user.login(guest);
			// Polls for up to 3000 × 10 ms = 30 s until the login request is recorded, before the
			// url is switched back.
			for (int i = 0; i < 3000 && sent("/account/login") == logins; i++) {
				Thread.sleep(10);
			}
			// With the url unreachable again, the profile request that follows the accepted login
			// fails, giving the second kLoginFail.
			ReflectionHelpers.setStaticField(Galvano.class, "_apiUrl", unreachable);
			await(() -> codes.size() == 2);
		} finally {
			ReflectionHelpers.setStaticField(Galvano.class, "_apiUrl", api);
		}
		assertEquals(Arrays.asList(UserActionResultCode.kLoginFail, UserActionResultCode.kLoginFail), codes);
		assertFalse(user.isLogined());
		// The login itself succeeded at the server, so its tokens stay stored although the
		// listener heard a failure.
		assertTrue(Joyple.getInstance().hasPreferencesToken());
	}

	@Test
	public void refusedSignOutKeepsTheLogin() throws Exception {
		signIn("guest");
		// Tokens the server refuses, so the sign-out request below is turned down.
		JoypleSharedPreferenceManager.setTokens(app, "stale", "stale");
		int logouts = sent("/account/logout");
		platform().logoutPlatform();
		await(() -> sent("/account/logout") > logouts);
		shadowOf(Looper.getMainLooper()).idle();
		// No onLogout reached the engine: only the earlier login callback is recorded.
		assertEquals(Arrays.asList("onLogined(0)"), Engine.calls());
		assertTrue(platform().isLogined());
	}

	@Test
	public void storedTokenSignsInSilentlyAndARefusedOneFallsBackToGuest() throws Exception {
		signIn("guest");
		int logins = sent("/account/login");
		int tokens = sent("/account/token");
		Engine.reset();
		// With the tokens stored by the guest sign-in, showLogin signs in through /account/token
		// without a form and without a new /account/login.
		signIn("showLogin");
		assertNull(form());
		assertEquals(logins, sent("/account/login"));
		assertEquals(tokens + 1, sent("/account/token"));

		// A refused stored token costs one more token request and then falls back to one guest
		// login.
		JoypleSharedPreferenceManager.setTokens(app, "stale", "stale");
		Engine.reset();
		signIn("guest");
		assertEquals(tokens + 2, sent("/account/token"));
		assertEquals(logins + 1, sent("/account/login"));
	}

	@Test
	public void signInScreenBackedOutFailsAndItsGuestButtonSignsIn() throws Exception {
		// Stale tokens keep showLogin from signing in silently, so the sign-in form is shown.
		JoypleSharedPreferenceManager.setTokens(app, "stale", "stale");
		platform().login("showLogin");
		await(() -> form() != null);
		// Backing out of the form sends the engine nothing and leaves the platform signed out.
		form().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Engine.calls().isEmpty());
		assertFalse(platform().isLogined());

		platform().login("showLogin");
		// On the sign-in form the secondary button signs in as a guest, so the email and password
		// fields can stay empty.
		submitForm(R.id.joyple_account_secondary_btn, "", "");
		await(() -> Engine.calls().contains("onLogined(0)"));
		assertTrue(platform().isGuest());
	}

	@Test
	public void accountCentreLinksAnEmailThatTheSignInScreenSignsInWith() throws Exception {
		// A new address each run, so the link is never refused as already owned by an earlier run.
		String email = "linked" + System.nanoTime() + "@example.com";
		signIn("guest");
		String userKey = platform().getUserID();
		link(email);
		// Linking changes the auth type to JOYPLE in place: the engine hears no new callback.
		assertEquals(AuthType.JOYPLE, Joyple.getInstance().getCurrentAuthType());
		assertEquals(Arrays.asList("onLogined(0)"), Engine.calls());

		platform().logoutPlatform();
		await(() -> Engine.calls().contains("onLogout()"));
		Engine.reset();
		platform().login("showLogin");
		submitForm(R.id.joyple_account_primary_btn, email, "pw");
		await(() -> Engine.calls().contains("onLogined(0)"));
		// The linked email signs in to the same user key the guest account had.
		assertEquals(userKey, platform().getUserID());
		assertEquals(AuthType.JOYPLE.getLoginType(), platform().GetLoginType());
		assertFalse(platform().isGuest());
	}

	@Test
	public void withdrawalEndsTheLoginForTheEngine() throws Exception {
		signIn("guest");
		Engine.reset();
		platform().enterPlatformCenter();
		// In the account centre the secondary button withdraws the account.
		submitForm(R.id.joyple_account_secondary_btn, "", "");
		// The engine hears the logout first and then the return to the login screen.
		await(() -> Engine.calls().equals(Arrays.asList("onLogout()", "onReturnToLogin()")));
		assertFalse(platform().isLogined());
		// Withdrawal also removes the stored tokens.
		assertFalse(Joyple.getInstance().hasPreferencesToken());
	}

	@Test
	public void duplicateAccountMergesOnlyWhenDupTypeIs2() throws Exception {
		String email = "owner" + System.nanoTime() + "@example.com";
		int merges = sent("/account/merge");
		signIn("guest");
		link(email);
		// an email account's user linking an owned email: dup_type 1, no merge
		link(email);
		assertEquals(merges, sent("/account/merge"));
		assertEquals(Arrays.asList("onLogined(0)"), Engine.calls());
		assertTrue(platform().isLogined());

		platform().logoutPlatform();
		await(() -> Engine.calls().contains("onLogout()"));
		// A new device id, so the next guest sign-in creates a different guest account from the
		// one that now owns the email.
		newDevice();
		Engine.reset();
		signIn("guest");
		String guestKey = platform().getUserID();
		Engine.reset();
		// A guest linking an email another account owns triggers a merge, after which the engine
		// is signed out and sent back to login.
		link(email);
		await(() -> Engine.calls().equals(Arrays.asList("onLogout()", "onReturnToLogin()")));
		List<StubServer.Recorded> merge = StubServer.requests("/account/merge");
		assertEquals(merges + 1, merge.size());
		// The merge request at index merges is this one, and its body names the guest's user key.
		assertTrue(merge.get(merges).bodyText().contains("userkey=" + guestKey));
		assertFalse(platform().isLogined());
	}

	@Test
	public void helpDeskOpensWithTheLastRoleAndZone() throws Exception {
		signIn("guest");
		// The role id, name and zone name given here are what the help desk intent carries below.
		platform().submitExtendDataToSDK(1001, "Hero", 30, 7, "Zone 7");
		platform().enterPlatformForum();
		// The forum call starts the customer service activity; Robolectric records the intent
		// instead of launching it.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(JoypleCustomerServiceActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("Hero", started.getStringExtra("nickname"));
		assertEquals("Zone 7", started.getStringExtra("server"));
		// The role id travels as text, inside a JSON string extra, under ssm_character_id.
		assertEquals("1001", new JSONObject(started.getStringExtra("user_fields")).getString("ssm_character_id"));
		assertEquals(platform().getUserID(), started.getStringExtra("uid"));
		assertEquals(app.getString(R.string.galvano_client_secret), started.getStringExtra("client_secret"));
	}

	@Test
	public void purchaseGoesToTheMarketAfterInitPurchase() throws Exception {
		signIn("guest");
		// With the billing service stopped, initPurchase must start it again, which appends
		// "start" after index calls.
		GalvanoIabService.getInstance().stopService();
		int calls = StoreService.calls.size();
		platform().initPurchase();
		await(() -> StoreService.calls.subList(calls, StoreService.calls.size()).contains("start"));
		// The store records the purchase as "purchase 5001 " followed by a payment key, which the
		// next lines split off.
		platform().purchase("order-1", 100, "", 5001, 1.0f, 0, "USD", "gems", "1", "1001");
		await(() -> StoreService.calls.get(StoreService.calls.size() - 1).startsWith("purchase 5001 "));
		String paymentKey = StoreService.calls.get(StoreService.calls.size() - 1).substring("purchase 5001 ".length());
		// The payment key maps to a record that holds the game's order id.
		assertTrue(BillingApi.paymentKeys.get(paymentKey).toString().contains("order-1"));
	}

	@Test
	public void onlyLoginForumAndPlatformCentreAreSupported() {
		for (UserFunctionType type : UserFunctionType.values()) {
			boolean supported = type == UserFunctionType.kUserFuncTypeLogIn || type == UserFunctionType.kUserFuncTypeEnterForum
					|| type == UserFunctionType.kUserFuncTypeEnterPlatformCenter;
			// supportFeature takes the function's position in UserFunctionType, and the type name
			// labels a failing assert.
			assertEquals(type.name(), supported, platform().supportFeature(type.ordinal()));
		}
	}
}
