/*
 * Gives SDK tests a started Galvano and Joyple on a fresh activity, plus a polling wait that
 * drives the main looper. start must come before any SDK call in a test. await then waits on
 * callbacks the SDK posts to the main thread.
 */
package com.galvano.platform;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.dorrolin.shihun.game.R;
import com.galvano.platform.account.model.local.JoypleData;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import stub.StubServer;

/** Starts the SDK from the app's settings on a plain activity, against the stand-in server. */
public class SdkTestSupport {

	public static Activity start() throws Exception {
		StubServer.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The ANDROID_ID is built from System.nanoTime on each call, so each test gets its own
		// device id.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + System.nanoTime());
		// The settings come from the app's string resources. The market string must name a
		// GameInfoManager.Market constant, or valueOf throws.
		Galvano.getInstance().initialize(activity, activity.getString(R.string.galvano_game_code),
				activity.getString(R.string.galvano_client_secret),
				GameInfoManager.Market.valueOf(activity.getString(R.string.galvano_market)),
				activity.getString(R.string.galvano_language));
		com.galvano.platform.account.core.Joyple.getInstance().initialize(activity);
		// Clears the stored tokens and the cached profile, so no session or profile from an
		// earlier test carries over.
		JoypleSharedPreferenceManager.clearTokens(activity);
		JoypleData.getInstance().setProfile(null);
		return activity;
	}

	/** Runs the main looper until done is true (30 s at most). */
	public static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		// Polls every 10 ms and idles the main looper each time, so posted callbacks run on the
		// test thread.
		while (!done.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// done is called once more after the loop, so a condition that turned true at the deadline
		// still passes.
		assertTrue("timed out", done.call());
	}
}
