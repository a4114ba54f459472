package com.dorrolin.shihun.game;

import com.dorrolin.shihun.update.Utils;

import java.io.File;

import org.apache.commons.io.FileUtils;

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
		// the update host's version file for this platform and channel: the version installed
		File ver = new File(stub.FileHost.root(), "client/android/apps/plat_addefault_s_cid_1001.json");
		ver.getParentFile().mkdirs();
		FileUtils.writeStringToFile(ver, "[{\"verCode\":\"1\",\"apkurl\":\"http://updates.example/client/android/apps/shihun.apk\"}]", "UTF-8");
		GameApp app = Robolectric.buildActivity(GameApp.class).setup().get();
		// the app-update check asks the update host off the main thread
		for (int i = 0; i < 2000 && StubServer.requests("/client/").isEmpty(); i++) {
			Thread.sleep(10);
		}
		System.out.println("running: " + app.getClass().getName() + (app.isFinishing() ? " (finishing)" : ""));
		System.out.println("platform: " + JniProxy.getPlatformID());
		System.out.println("view in front: " + app.getWindow().getDecorView().findViewById(android.R.id.content)
				.getClass().getSimpleName() + " > " + GameApp.mView.getClass().getSimpleName()
				+ ", activity in front: " + Utils.currentActivity.getClass().getSimpleName());
		for (StubServer.Recorded r : StubServer.requests("/")) {
			System.out.println("server received: " + r.method + " " + r.host + r.path);
		}
	}
}
