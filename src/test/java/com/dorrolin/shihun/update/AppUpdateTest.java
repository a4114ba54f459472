/*
 * Drives the app update flow end to end under Robolectric. Each test writes a version file into
 * the directory FileHost serves, starts GameApp, and checks what AppUpdateManager and
 * AppUpdateService do with that file. The newer-version test follows the flow in order: the
 * receiver registration, the service start, the APK download into the app's own files, the
 * notification, the install intent and the closing alert. The other two tests cover an equal
 * version code and an APK URL with no file behind it. The version file is shared by all three
 * tests, so each test writes its own before the activity is set up.
 */
package com.dorrolin.shihun.update;

import static com.dorrolin.shihun.game.ClientFileDownloadTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.dorrolin.shihun.game.GameApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stub.FileHost;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
	private static final String DIR = "client/android/apps/";
	/**
	 * Written by serverVersion in each test and deleted in tearDown, so one test's version never
	 * reaches the next.
	 */
	private static final File VER = new File(FileHost.root(), DIR + "plat_addefault_s_cid_1001.json");

	@BeforeClass
	public static void server() throws Exception {
		StubServer.start();
	}

	@Before
	public void setUp() {
		// Storage reports as mounted for every test, so code that checks the storage state sees it
		// available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		VER.delete();
	}


	private static void serverVersion(int verCode, String apk) throws Exception {
		FileUtils.writeStringToFile(VER, "[{\"verCode\":\"" + verCode + "\",\"1001_apkurl\":\"http://updates.example/"
				+ DIR + apk + "\"}]", StandardCharsets.UTF_8);
	}

	private static String title(Dialog d) {
		// Gives null when there is no dialog, so await can poll before any alert exists without a
		// NullPointerException.
		return d == null ? null : String.valueOf(shadowOf(d).getTitle());
	}

	@Test
	public void newerVersionDownloadsApkAndPromptsInstall() throws Exception {
		// The bytes come from a fixed seed and are hosted as new.apk, so the downloaded file can
		// be compared byte for byte.
		byte[] apk = new byte[6000];
		new Random(1).nextBytes(apk);
		FileUtils.writeByteArrayToFile(new File(FileHost.root(), DIR + "new.apk"), apk);
		serverVersion(2, "new.apk");
		GameApp app = Robolectric.buildActivity(GameApp.class).setup().get();
		Application application = RuntimeEnvironment.getApplication();
		// Exactly one receiver must be registered for the update action once the activity is set
		// up.
		assertEquals(1, shadowOf(application).getReceiversForIntent(new Intent("android.intent.action.UPDATE_RECEIVER")).size());
		await(() -> shadowOf(application).peekNextStartedService() != null);
		Intent start = shadowOf(application).getNextStartedService();
		assertEquals(AppUpdateService.class.getName(), start.getComponent().getClassName());

		// The service is built from the very intent the app started, so it gets whatever extras
		// the app put on it.
		AppUpdateService service = Robolectric.buildService(AppUpdateService.class, start).create().startCommand(0, 1).get();
		// The alert titled Shihun comes after the download, so once it shows, the file is
		// complete.
		await(() -> "Shihun".equals(title(ShadowAlertDialog.getLatestAlertDialog())));
		// kept in the app's own files, not on shared storage
		assertArrayEquals(apk, FileUtils.readFileToByteArray(new File(app.getFilesDir(), "app/download/shihun.apk")));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "app/download/shihun.apk").exists());
		assertTrue(shadowOf(service).isStoppedBySelf());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 0 must end at 100%.
		assertEquals("100%", shadowOf(nm).getNotification(0).extras.getString("android.text"));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install goes through a content URI under the game's FileProvider authority.
		assertEquals("com.dorrolin.shihun.game.fileprovider", install.getData().getAuthority());
		assertTrue(app.m_hasDownLoadApkSuc);
		// Every shown dialog except the final alert must be closed, and a ProgressDialog must be
		// among them.
		boolean progressShown = false;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			progressShown |= d instanceof ProgressDialog;
			assertTrue(d == ShadowAlertDialog.getLatestAlertDialog() || !d.isShowing());
		}
		assertTrue(progressShown);
	}

	@Test
	public void equalVersionIsNotNew() throws Exception {
		// A verCode of 1 must not count as new; the test name calls this the equal case.
		serverVersion(1, "new.apk");
		GameApp app = Robolectric.buildActivity(GameApp.class).setup().get();
		assertFalse(AppUpdateManager.hasNewVersion(app));
	}

	@Test
	public void failedApkDownloadShowsFailureDialog() throws Exception {
		serverVersion(3, "missing.apk");
		GameApp app = Robolectric.buildActivity(GameApp.class).setup().get();
		assertTrue(AppUpdateManager.hasNewVersion(app));
		// Built without a start intent, unlike the first test.
		AppUpdateService service = Robolectric.buildService(AppUpdateService.class).create().startCommand(0, 1).get();
		// Waits until the latest alert carries the download-failure title, which comes after the
		// request for missing.apk fails.
		await(() -> app.getString(com.dorrolin.shihun.game.R.string.strinfo_download_fail)
				.equals(title(ShadowAlertDialog.getLatestAlertDialog())));
		assertTrue(shadowOf(service).isStoppedBySelf());
		AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(failure.isShowing());
		// The failure dialog has a positive button, and the success flag stays false.
		assertNotNull(failure.getButton(AlertDialog.BUTTON_POSITIVE));
		assertFalse(app.m_hasDownLoadApkSuc);
	}
}
