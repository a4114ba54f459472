package com.dorrolin.shihun.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrolin.shihun.game.GameApp;
import com.dorrolin.shihun.game.R;

import java.io.File;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.Engine;
import stub.FileHost;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AsynFileDownloaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void server() throws Exception {
		StubServer.start();
	}

	@Before
	public void setUp() {
		Engine.reset();
		Robolectric.buildActivity(GameApp.class).setup();
	}

	static byte[] host(String path, int size) throws Exception {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		FileUtils.writeByteArrayToFile(new File(FileHost.root(), path), data);
		return data;
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private static int progressSum() {
		int sum = 0;
		for (String call : Engine.calls()) {
			sum += Integer.parseInt(call.replaceAll("\\D", ""));
		}
		return sum;
	}

	@Test
	public void filesDownloadOverHttpAndHttpsWithProgressOnUpdateScreen() throws Exception {
		ActivityController<UpdateEngineActivity> screen = Robolectric.buildActivity(UpdateEngineActivity.class).setup();
		Engine.keepDownloading = false; // the engine leaves the progress to the update screen
		byte[] a = host("pack/assets/a.bin", 3072);
		byte[] b = host("pack/assets/b.bin", 2048);
		File dstA = new File(tmp.getRoot(), "res/a.bin");
		File dstB = new File(tmp.getRoot(), "res/sub/b.bin");
		AsynFileDownloader.DownloadFiles(new String[] { "http://files.example/pack/assets/a.bin",
				"https://files.example/pack/assets/b.bin" }, new String[] { dstA.getPath(), dstB.getPath() }, true);
		await(() -> screen.get().isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(a, FileUtils.readFileToByteArray(dstA));
		assertArrayEquals(b, FileUtils.readFileToByteArray(dstB));
		assertEquals(3072 + 2048, progressSum());
		assertEquals(100, ((ProgressBar) screen.get().findViewById(R.id.update_progress)).getProgress());
		assertEquals("2 kb/2 kb", ((TextView) screen.get().findViewById(R.id.update_size)).getText().toString());
		screen.destroy();
	}

	@Test
	public void partialFileResumesWithRange() throws Exception {
		byte[] data = host("pack/assets/r.bin", 5000);
		for (String scheme : Arrays.asList("http", "https")) {
			Engine.reset();
			File dst = new File(tmp.getRoot(), scheme + "/r.bin");
			FileUtils.writeByteArrayToFile(dst, Arrays.copyOf(data, 1200));
			assertTrue(FileDownloader.DownloadOneFile(scheme + "://files.example/pack/assets/r.bin", dst.getPath(), true));
			assertArrayEquals(data, FileUtils.readFileToByteArray(dst));
			assertEquals("nativeProgressCallBack(1200)", Engine.calls().get(0));
			assertEquals(5000, progressSum());
		}
	}

	@Test
	public void missingFileOrBadHostFails() throws Exception {
		File dst = new File(tmp.getRoot(), "m/none.bin");
		assertFalse(FileDownloader.DownloadOneFile("https://files.example/pack/assets/none.bin", dst.getPath(), false));
		assertFalse(FileDownloader.DownloadOneFile("http://no-such-host.example/pack/a.bin", dst.getPath(), false));
		assertFalse(dst.exists());
	}

	@Test
	public void shutDownDropsQueuedFiles() throws Exception {
		host("pack/assets/s.bin", 1000);
		String src = "http://files.example/pack/assets/s.bin";
		File first = new File(tmp.getRoot(), "s1.bin");
		File queued = new File(tmp.getRoot(), "s2.bin");
		AsynFileDownloader.DownloadFiles(new String[] { src }, new String[] { first.getPath() }, false);
		AsynFileDownloader.DownloadFiles(new String[] { src }, new String[] { queued.getPath() }, false);
		AsynFileDownloader.ShutDown();
		Thread.sleep(500);
		assertFalse(queued.exists());
		AsynFileDownloader.DownloadFiles(new String[] { src }, new String[] { queued.getPath() }, false);
		await(() -> queued.length() == 1000);
	}
}
