package com.dorrolin.shihun.game;

import com.dorrolin.shihun.update.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/**
 * Starts the app as a device would, on the stand-in servers, and prints what it shows.
 * Run: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		StubServer.start();
		System.out.println("file host serves: " + stub.FileHost.root() + " (at /client/ and /pack/)");
		GameApp app = Robolectric.buildActivity(GameApp.class).setup().get();
		System.out.println("running: " + app.getClass().getName() + ", resumed: " + !app.isFinishing());
		System.out.println("platform: " + JniProxy.getPlatformID());
		System.out.println("view in front: " + app.getWindow().getDecorView().findViewById(android.R.id.content)
				.getClass().getSimpleName() + " > " + GameApp.mView.getClass().getSimpleName()
				+ ", activity in front: " + Utils.currentActivity.getClass().getSimpleName());
	}
}
