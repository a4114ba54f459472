/*
 * Drives AppsFlyerManager through TrackerRun, which starts the game with the tracker aimed at stub
 * servers, then reads back the JSON logs the collector stub received. The tests check the funnel
 * step ids and common log fields, the play-time heartbeats across pause and resume, and which user
 * fields each heartbeat carries when the user changes while playing.
 */
package com.dorrolin.shihun.game;

import static com.galvano.tracker.TrackerRun.logs;
import static com.galvano.tracker.TrackerRun.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvano.tracker.TrackerRun;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.LogCollector;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerManagerTest {

	@Test
	public void funnelAndKpiEventsReachTheLiveCollector() throws Exception {
		TrackerRun.start();
		AppsFlyerManager.SetGameVersion("1.2.3");
		AppsFlyerManager.TrackerEventFunnelInstallGame();
		AppsFlyerManager.TrackerEventFunnelInitializeStart();
		AppsFlyerManager.TrackerEventFunnelDownloadStart();
		AppsFlyerManager.TrackerEventFunnelDownloadEnd();
		AppsFlyerManager.TrackerEventFunnelInitializeEnd();
		AppsFlyerManager.TrackerEventFunnelPolicyStart();
		AppsFlyerManager.TrackerEventFunnelPolicyShowUI();
		AppsFlyerManager.TrackerEventFunnelPolicyEnd();
		AppsFlyerManager.TrackerEventFunnelAuthStart();
		AppsFlyerManager.TrackerEventFunnelAuthShowUI();
		AppsFlyerManager.TrackerEventFunnelAuthEnd();
		AppsFlyerManager.TrackerEventFunnelInGame();
		AppsFlyerManager.TrackerEventFunnelTutorialStart();
		AppsFlyerManager.TrackerEventFunnelTutorialEnd();
		AppsFlyerManager.trackerEventFunnelKpi(7100, "first gacha");

		// Takes 15 collector logs in send order; the step list mixes strings, for the built-in
		// steps, with the int 7100 given to trackerEventFunnelKpi, so equality also checks the
		// JSON value type.
		List<JSONObject> logs = logs(15);
		List<Object> steps = new ArrayList<Object>();
		for (JSONObject log : logs) {
			steps.add(log.get("step_id"));
		}
		// Each ShowUI call logs its own id, 900000 for policy and 900001 for auth, between its
		// Start and End steps, while 4500 marks entering the game.
		assertEquals(Arrays.<Object>asList("1000", "2000", "2100", "2200", "3000", "3700", "900000", "3800",
				"3900", "900001", "4000", "4500", "5000", "6000", 7100), steps);
		JSONObject first = logs.get(0);
		assertEquals("install game", first.getString("step_name"));
		assertEquals("first gacha", logs.get(14).getString("step_name"));
		assertEquals(1, first.getInt("logid"));
		assertEquals(1, first.getInt("subid"));
		// Game id 8, market 1 (Google Play), code 136 and the build version set by SetGameVersion
		// are checked on the first log only.
		assertEquals(8, first.getInt("game_id"));
		assertEquals(1, first.getInt("market_id"));
		assertEquals(136, first.getInt("joyple_game_code"));
		assertEquals("1.2.3", first.getString("game_build_version"));
		assertFalse(AppsFlyerManager.GetAppsFlyerID().isEmpty());
		// The tracker account id must equal the AppsFlyer id, and ad_id is JSON null in this test
		// environment.
		assertEquals(AppsFlyerManager.GetAppsFlyerID(), first.getString("tracker_account_id"));
		assertTrue(first.isNull("ad_id"));
		assertEquals("1.6.0", first.getString("log_sdk_version"));
		// Each log request must go to the live collector host, and the debug collector must
		// receive none.
		for (StubServer.Recorded r : StubServer.requests(LogCollector.LOGS)) {
			assertEquals("log-api.example", r.host);
		}
		assertTrue(StubServer.requests(LogCollector.DEBUG).isEmpty());
	}

	@Test
	public void playTimeIsCountedAcrossPauseAndResume() throws Exception {
		ActivityController<GameApp> game = TrackerRun.start();
		AppsFlyerManager.AppsFlyerTrackerEvent("access");
		assertTrue(AppsFlyerManager.IsInGameWorld());
		// Entering logs step 4500 and a heartbeat of 0; over 730 s two heartbeats of 300 follow,
		// and pausing flushes the rest, 730 - 600 + 1 = 131.
		play(730);
		game.pause();
		// The 100 s spent paused is not counted: resuming starts a new count that logs 0, and
		// "out" after 10 more seconds flushes 11.
		play(100);
		game.resume();
		play(10);
		AppsFlyerManager.AppsFlyerTrackerEvent("out");
		assertFalse(AppsFlyerManager.IsInGameWorld());

		// Seven logs: the 4500 step, then six ACCESS logs with subid 2 and access type 1
		// (HEARTBEAT).
		List<JSONObject> logs = logs(7);
		assertEquals("4500", logs.get(0).getString("step_id"));
		List<Integer> seconds = new ArrayList<Integer>();
		for (JSONObject log : logs.subList(1, logs.size())) {
			assertEquals(2, log.getInt("subid"));
			assertEquals(1, log.getInt("access_type_id"));
			seconds.add(log.getInt("play_seconds"));
		}
		// the first tick runs at once, so n seconds count n + 1
		assertEquals(Arrays.asList(0, 300, 300, 131, 0, 11), seconds);
	}

	@Test
	public void userChangeCreditsTheOldUserAndRestartsTheTimer() throws Exception {
		TrackerRun.start();
		AppsFlyerManager.SetUserKey("key1");
		// not playing yet: the change only stores the fields
		AppsFlyerManager.TrackerEventFunnelChangeUserInfo("s1", 3, "acc1", "sub1");
		AppsFlyerManager.AppsFlyerTrackerEvent("access");
		play(40);
		// Changing the key and user info while playing first flushes the old user's 40 + 1 = 41
		// seconds under the old fields, then starts a heartbeat of 0 for the new user, whose next
		// heartbeat after 300 s logs 300.
		AppsFlyerManager.SetUserKey("key2");
		AppsFlyerManager.TrackerEventFunnelChangeUserInfo("s2", 7, "acc2", "sub2");
		play(300);

		List<JSONObject> logs = logs(5);
		assertEquals("4500", logs.get(0).getString("step_id"));
		// Each row is play_seconds, server, level, auth account, game account and sub user; the
		// auth account carries the key from SetUserKey and the game account the third argument of
		// TrackerEventFunnelChangeUserInfo.
		String[][] expected = {{"0", "s1", "3", "key1", "acc1", "sub1"}, {"41", "s1", "3", "key1", "acc1", "sub1"},
				{"0", "s2", "7", "key2", "acc2", "sub2"}, {"300", "s2", "7", "key2", "acc2", "sub2"}};
		for (int i = 0; i < expected.length; i++) {
			JSONObject log = logs.get(i + 1);
			assertEquals(1, log.getInt("world_id"));
			assertEquals(Arrays.asList(expected[i]), Arrays.asList(log.getString("play_seconds"),
					log.getString("server_name"), log.getString("game_user_level"), log.getString("auth_account_name"),
					log.getString("game_account_name"), log.getString("game_sub_user_name")));
		}
	}
}
