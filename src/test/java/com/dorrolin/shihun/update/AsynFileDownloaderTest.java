/*
 * Tests AsynFileDownloader.DownloadFiles against StubServer over http and https, with stub.Engine
 * recording each nativeProgressCallBack call the downloader makes. Jobs are handled in the order
 * they are queued. The tests rely on this in two ways: they hold the worker on a socket that never
 * answers, and they treat a later job's finished file as proof that an earlier job has ended. The
 * boolean argument decides whether the job starts an UpdateEngineActivity. Tests that pass true
 * build that screen from the started intent and check its progress bar, size text and closing.
 */
package com.dorrolin.shihun.update;

import static com.dorrolin.shihun.game.ClientFileDownloadTest.await;
import static com.dorrolin.shihun.game.ClientFileDownloadTest.host;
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
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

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
		// Resets Engine's recorded calls, then sets up GameApp so GameApp.getApp() has an app to
		// start the update screen from.
		Engine.reset();
		Robolectric.buildActivity(GameApp.class).setup();
	}



	private static int progressSum() {
		int sum = 0;
		for (String call : Engine.calls()) {
			// Strips every non-digit from a recorded call, so nativeProgressCallBack(1200) adds
			// 1200. The sum is the total of bytes reported.
			sum += Integer.parseInt(call.replaceAll("\\D", ""));
		}
		return sum;
	}

	/** A host that never answers: a download from it holds the worker until it closes. */
	private static ServerSocket stalledHost() throws Exception {
		// Port 0 takes a free port, with a backlog of 5, bound to the address in the stub.address
		// system property.
		ServerSocket stalled = new ServerSocket(0, 5, InetAddress.getByName(System.getProperty("stub.address")));
		// accept() gives up after 20 s, so a downloader that never connects fails the test instead
		// of hanging it.
		stalled.setSoTimeout(20000);
		return stalled;
	}

	@Test
	public void filesDownloadOverHttpAndHttpsWithProgressOnUpdateScreen() throws Exception {
		Engine.keepDownloading = false; // the engine leaves the progress to the update screen
		byte[] a = host("pack/assets/a.bin", 3072);
		byte[] b = host("pack/assets/b.bin", 2048);
		File dstA = new File(tmp.getRoot(), "res/a.bin");
		File dstB = new File(tmp.getRoot(), "res/sub/b.bin");
		ActivityController<UpdateEngineActivity> screen;
		try (ServerSocket stalled = stalledHost()) {
			// The first URL points at the stalled port, which holds the worker before a.bin and
			// b.bin are fetched.
			AsynFileDownloader.DownloadFiles(new String[] { "http://files.example:" + stalled.getLocalPort() + "/pack/x.bin",
					"http://files.example/pack/assets/a.bin", "https://files.example/pack/assets/b.bin" },
					new String[] { new File(tmp.getRoot(), "x.bin").getPath(), dstA.getPath(), dstB.getPath() }, true);
			// the screen comes up while the worker is held on the first file
			try (Socket held = stalled.accept()) {
				// The screen is set up while the socket is held open. Closing the socket ends the
				// first file and lets the worker move on to a.bin and b.bin.
				screen = Robolectric.buildActivity(UpdateEngineActivity.class, shadowOf(GameApp.getApp()).getNextStartedActivity()).setup();
			}
		}
		await(() -> screen.get().isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(a, FileUtils.readFileToByteArray(dstA));
		assertArrayEquals(b, FileUtils.readFileToByteArray(dstB));
		// Progress totals 5120 bytes, the two files' 3072 and 2048; the stalled file adds nothing.
		assertEquals(3072 + 2048, progressSum());
		assertEquals(100, ((ProgressBar) screen.get().findViewById(R.id.update_progress)).getProgress());
		// The size text shows the last file, b.bin at 2048 bytes, as 2 kb/2 kb.
		assertEquals("2 kb/2 kb", ((TextView) screen.get().findViewById(R.id.update_size)).getText().toString());
		screen.destroy();
	}

	@Test
	public void partialFilesResumeWithRangeOverHttpAndHttps() throws Exception {
		byte[] data = host("pack/assets/r.bin", 5000);
		File http = new File(tmp.getRoot(), "http/r.bin");
		File https = new File(tmp.getRoot(), "https/r.bin");
		// Both targets already hold the first 1200 bytes, so each download must resume from there
		// rather than start over.
		FileUtils.writeByteArrayToFile(http, Arrays.copyOf(data, 1200));
		FileUtils.writeByteArrayToFile(https, Arrays.copyOf(data, 1200));
		AsynFileDownloader.DownloadFiles(new String[] { "http://files.example/pack/assets/r.bin",
				"https://files.example/pack/assets/r.bin" }, new String[] { http.getPath(), https.getPath() }, true);
		// Waits for 10000 bytes reported, 5000 per file.
		await(() -> progressSum() >= 2 * 5000);
		assertArrayEquals(data, FileUtils.readFileToByteArray(http));
		assertArrayEquals(data, FileUtils.readFileToByteArray(https));
		// The first callback reports the 1200 bytes already on disk before anything is fetched.
		assertEquals("nativeProgressCallBack(1200)", Engine.calls().get(0));
		// Exactly 10000: each file reports 1200 up front plus 3800 fetched, so no byte is counted
		// twice.
		assertEquals(2 * 5000, progressSum());
	}

	@Test
	public void missingFileOrBadHostLeavesNoFile() throws Exception {
		host("pack/assets/ok.bin", 800);
		File dst = new File(tmp.getRoot(), "m/none.bin");
		File ok = new File(tmp.getRoot(), "m/ok.bin");
		// Both failing URLs, a path StubServer does not host and a host that does not resolve,
		// write to one destination; ok.bin comes last.
		AsynFileDownloader.DownloadFiles(new String[] { "https://files.example/pack/assets/none.bin",
				"http://no-such-host.example/pack/a.bin", "http://files.example/pack/assets/ok.bin" },
				new String[] { dst.getPath(), dst.getPath(), ok.getPath() }, false);
		// Once ok.bin is complete, both failures are past, and neither may leave a file at their
		// shared destination.
		await(() -> ok.length() == 800);
		assertFalse(dst.exists());
	}

	@Test
	public void shutDownDropsTheFilesAfterTheOneBeingFetched() throws Exception {
		host("pack/assets/s.bin", 1000);
		String src = "http://files.example/pack/assets/s.bin";
		File dropped = new File(tmp.getRoot(), "s1.bin");
		File later = new File(tmp.getRoot(), "s2.bin");
		try (ServerSocket stalled = stalledHost()) {
			AsynFileDownloader.DownloadFiles(new String[] { "http://files.example:" + stalled.getLocalPort() + "/pack/x.bin", src },
					new String[] { new File(tmp.getRoot(), "x.bin").getPath(), dropped.getPath() }, false);
			// Accepting and closing at once puts the worker on the first file when ShutDown is
			// called.
			stalled.accept().close();
			AsynFileDownloader.ShutDown();
		}
		// A job queued after ShutDown still runs, and its finished file means the dropped file
		// would have been done by now.
		AsynFileDownloader.DownloadFiles(new String[] { src }, new String[] { later.getPath() }, false);
		await(() -> later.length() == 1000);
		// s1.bin never appears, because ShutDown dropped the rest of the first job.
		assertFalse(dropped.exists());
	}

	@Test
	public void screenThatComesUpAfterItsFilesFailedCloses() throws Exception {
		host("pack/assets/l.bin", 600);
		File later = new File(tmp.getRoot(), "l.bin");
		// This job's only file is not hosted, so the job fails before its screen is ever set up.
		AsynFileDownloader.DownloadFiles(new String[] { "https://files.example/pack/assets/none.bin" },
				new String[] { new File(tmp.getRoot(), "none.bin").getPath() }, true);
		// one worker: once the next job's file is there, the first job has ended
		AsynFileDownloader.DownloadFiles(new String[] { "http://files.example/pack/assets/l.bin" }, new String[] { later.getPath() }, false);
		await(() -> later.length() == 600);
		// The screen is built from the intent the failed job started. Finding its job already
		// over, the screen finishes during setup.
		ActivityController<UpdateEngineActivity> screen = Robolectric.buildActivity(UpdateEngineActivity.class,
				shadowOf(GameApp.getApp()).getNextStartedActivity()).setup();
		assertTrue(screen.get().isFinishing());
		screen.destroy();
	}
}
