/*
 * Checks which log server the tracker posts to and what it mirrors to the debug endpoint, by
 * reading the collector's recorded posts through TrackerRun. Each test first replaces the tracker
 * singleton and starts the server, with TrackerRun.start, which also builds GameApp, or with
 * fresh, which leaves no activity. logs(n) and debug(n) wait for n posts on their path and then
 * for the tracker's queued sends, so the lists they return are settled before the assertions read
 * them.
 */
package com.galvano.tracker;

import static com.galvano.tracker.TrackerRun.debug;
import static com.galvano.tracker.TrackerRun.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrolin.shihun.game.GameApp;
import com.galvano.tracker.JoypleTrackerLib.JOYPLE_TRACKER_LOG_SERVER;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.LogCollector;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class JoypleTrackerLibTest {

	@Test
	public void qaMirrorsEachCallAndItsRequestToTheDebugEndpoint() throws Exception {
		TrackerRun.start();
		JoypleTrackerLib.getInstance().setLogServer(JOYPLE_TRACKER_LOG_SERVER.QA);
		JoypleTrackerLib.getInstance().trackerEventFunnelInstallGame();

		// The install funnel event goes out as step 1000, to the QA host.
		assertEquals("1000", logs(1).get(0).getString("step_id"));
		assertEquals("log-api-qa.example", StubServer.requests(LogCollector.LOGS).get(0).host);
		// setLogServer's own record went out under LIVE; then the call, the request and the answer
		List<JSONObject> records = debug(3);
		assertEquals(3, records.size());
		JSONObject call = records.get(0);
		assertEquals("GameApp", call.getString("class_name"));
		assertEquals("trackerEventFunnelInstallGame", call.getString("method_name"));
		// The call record carries its api id, the game code and the package name as app_id.
		assertEquals(700, call.getInt("api_id"));
		assertEquals(8, call.getInt("game_code"));
		assertEquals(RuntimeEnvironment.getApplication().getPackageName(), call.getString("app_id"));
		JSONObject request = records.get(1).getJSONObject("data");
		assertEquals("HTTP", records.get(1).getString("class_name"));
		assertEquals("request", request.getString("http"));
		// The mirrored request shows the full collector url and the same step body that was
		// posted.
		assertEquals("https://log-api-qa.example/collect/v2/logs", request.getString("url"));
		assertEquals("1000", request.getJSONObject("body").getJSONArray("logs").getJSONObject(0).getString("step_id"));
		JSONObject response = records.get(2).getJSONObject("data");
		assertEquals("response", response.getString("http"));
		assertEquals(1, response.getJSONObject("body").getInt("logs"));
		// Each mirrored record's count is one past the record before it: call n, request n+1,
		// answer n+2.
		int count = call.getInt("count");
		assertEquals(count + 1, records.get(1).getInt("count"));
		assertEquals(count + 2, records.get(2).getInt("count"));
	}

	@Test
	public void reviewPostsToQaWithoutMirrorAndLiveToLive() throws Exception {
		TrackerRun.start();
		JoypleTrackerLib tracker = JoypleTrackerLib.getInstance();
		tracker.setLogServer(JOYPLE_TRACKER_LOG_SERVER.REVIEW);
		tracker.trackerEventFunnelInstallGame();
		// the mirror follows the setting when the post is made: let this one finish first
		assertEquals("log-api-qa.example", TrackerRun.posts(LogCollector.LOGS, 1).get(0).host);
		tracker.setLogServer(JOYPLE_TRACKER_LOG_SERVER.QA);
		// recorded under QA, then LIVE
		tracker.setLogServer(JOYPLE_TRACKER_LOG_SERVER.LIVE);
		tracker.trackerEventFunnelInitializeStart();

		// Two collector posts, the first to QA under REVIEW and the second to the live host.
		assertEquals(2, logs(2).size());
		assertEquals("log-api.example", StubServer.requests(LogCollector.LOGS).get(1).host);
		// Only one debug record: setLogServer(LIVE) mirrored while QA was still set; neither the
		// REVIEW event nor the LIVE one is mirrored.
		List<JSONObject> records = debug(1);
		assertEquals(1, records.size());
		assertEquals("setLogServer", records.get(0).getString("method_name"));
		assertEquals("LIVE", records.get(0).getJSONObject("data").getString("server"));
		assertTrue(tracker.getIsLive());
	}

	@Test
	public void qaMirrorsAnAnswerThatIsNotJson() throws Exception {
		TrackerRun.start();
		JoypleTrackerLib.getInstance().setLogServer(JOYPLE_TRACKER_LOG_SERVER.QA);
		// The next collector post answers 503, with a body that is not JSON.
		LogCollector.failNext(503);
		JoypleTrackerLib.getInstance().trackerEventFunnelInstallGame();

		List<JSONObject> records = debug(3);
		assertEquals(3, records.size());
		assertEquals("response", records.get(2).getJSONObject("data").getString("http"));
		// An answer that is not JSON is mirrored with an empty string as its body.
		assertEquals("", records.get(2).getJSONObject("data").getString("body"));
	}

	@Test
	public void qaWithoutAnActivityNeitherThrowsNorMirrors() throws Exception {
		TrackerRun.fresh();
		// Initialized with the application but null as the last argument, leaving the tracker
		// without an activity.
		JoypleTrackerLib.getInstance().initialize(8, 1, 1, 136, JOYPLE_TRACKER_LOG_SERVER.QA, false,
				RuntimeEnvironment.getApplication(), null);
		JoypleTrackerLib.getInstance().trackerEventFunnelInstallGame();

		assertEquals(0, debug(0).size());
	}

	@Test
	public void withoutAnActivityNothingIsSentUntilTheGameInitializes() throws Exception {
		TrackerRun.fresh();
		JoypleTrackerLib.getInstance().initialize(8, 1, 1, 136, JOYPLE_TRACKER_LOG_SERVER.LIVE, false,
				RuntimeEnvironment.getApplication(), null);
		// Sent before any GameApp exists, this install event never reaches the collector.
		JoypleTrackerLib.getInstance().trackerEventFunnelInstallGame();
		Robolectric.buildActivity(GameApp.class).setup();
		JoypleTrackerLib.getInstance().trackerEventFunnelInitializeStart();

		// Only the initialize-start event, step 2000, sent after the activity was set up, arrives.
		List<JSONObject> logs = logs(1);
		assertEquals(1, logs.size());
		assertEquals("2000", logs.get(0).getString("step_id"));
	}
}
