package com.galvano.tracker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Handler;

import com.dorrolin.shihun.game.GameApp;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stub.LogCollector;
import stub.StubServer;

/** Test helper: starts the game as a new process would and reads what reached the collector. */
public class TrackerRun {

	/** A new tracker (Robolectric keeps statics between tests), then GameApp's start. */
	public static ActivityController<GameApp> start() throws Exception {
		fresh();
		return Robolectric.buildActivity(GameApp.class).setup();
	}

	public static void fresh() throws Exception {
		field("instance").set(null, new JoypleTrackerLib());
		field("mApplication").set(null, null);
		StubServer.start();
		StubServer.clearRequests();
	}

	private static Field field(String name) throws Exception {
		Field f = JoypleTrackerLib.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Lets the tracker's timer count that many seconds on Robolectric's clock. */
	public static void play(int seconds) throws Exception {
		Handler h;
		while ((h = (Handler) field("mFiveMinTimerHandler").get(JoypleTrackerLib.getInstance())) == null) {
			Thread.sleep(10);
		}
		shadowOf(h.getLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Waits for n posts under path and for every send queued so far; returns them all. */
	public static List<StubServer.Recorded> posts(String path, int n) throws Exception {
		for (int i = 0; i < 1000 && StubServer.requests(path).size() < n; i++) {
			Thread.sleep(20);
		}
		// the tracker's sends run one by one on AsyncTask's serial executor; a send may queue a mirror
		for (int i = 0; i < 2; i++) {
			CountDownLatch done = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			assertTrue(done.await(20, TimeUnit.SECONDS));
		}
		return StubServer.requests(path);
	}

	/** The bodies ({"logs":[body]}) of n collector posts. */
	public static List<JSONObject> logs(int n) throws Exception {
		List<JSONObject> bodies = new ArrayList<JSONObject>();
		for (StubServer.Recorded r : posts(LogCollector.LOGS, n)) {
			bodies.add(new JSONObject(r.bodyText()).getJSONArray("logs").getJSONObject(0));
		}
		return bodies;
	}

	public static List<JSONObject> debug(int n) throws Exception {
		List<JSONObject> records = new ArrayList<JSONObject>();
		for (StubServer.Recorded r : posts(LogCollector.DEBUG, n)) {
			records.add(new JSONObject(r.bodyText()));
		}
		return records;
	}
}
