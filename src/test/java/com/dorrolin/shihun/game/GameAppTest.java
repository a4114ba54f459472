/*
 * Starts GameApp through Robolectric and checks that it registers itself as the app, uses the
 * default platform id and resolves resource names, then that events queued on its view run in
 * submission order on a thread named GameThread.
 */
package com.dorrolin.shihun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameAppTest {

	@Test
	public void startsOnDefaultPlatformAndRunsGameThreadInOrder() throws Exception {
		GameApp app = Robolectric.buildActivity(GameApp.class).setup().get();
		assertSame(app, GameApp.getApp());
		assertEquals("addefault", JniProxy.getPlatformID());
		// getUpdateResourceId must resolve the name "R.string.update_url" to the same resource as
		// R.string.update_url.
		assertEquals(app.getString(R.string.update_url),
				app.getString(app.getUpdateResourceId("R.string.update_url")));

		final List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());
		final List<String> threads = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch done = new CountDownLatch(1);
		for (int i = 0; i < 5; i++) {
			final int n = i;
			GameApp.mView.gameThreadQueueEvent(new Runnable() {
				public void run() {
					order.add(n);
					threads.add(Thread.currentThread().getName());
				}
			});
		}
		// The last event counts down the latch, so the 5 s wait ends once the queue has reached
		// it.
		GameApp.mView.gameThreadQueueEvent(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals(java.util.Arrays.asList(0, 1, 2, 3, 4), order);
		// Each of the five events ran on the thread named "GameThread".
		assertEquals(Collections.nCopies(5, "GameThread"), threads);
	}
}
