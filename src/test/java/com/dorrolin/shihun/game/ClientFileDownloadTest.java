/*
 * Checks ClientFileDownload against the stub server and file host: asynchronous downloads report
 * to the Engine stub through OnClientDownloadFileR, blocking downloads write into nested folders,
 * and JSON posts hand the reply to the engine. The stub server starts once for the class; each
 * test resets the engine, starts GameApp and downloads into a fresh temporary folder.
 */
package com.dorrolin.shihun.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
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

import stub.Engine;
import stub.FileHost;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ClientFileDownloadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private String dir;

	@BeforeClass
	public static void server() throws Exception {
		StubServer.start();
	}

	@Before
	public void setUp() {
		Engine.reset();
		Robolectric.buildActivity(GameApp.class).setup();
		dir = tmp.getRoot().getPath();
	}

	/**
	 * Writes size bytes under the file host's root and returns them; seeding Random with size
	 * makes the content repeatable, e.g. host(p, 3000) always yields the same 3000 bytes.
	 */
	public static byte[] host(String path, int size) throws Exception {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		FileUtils.writeByteArrayToFile(new File(FileHost.root(), path), data);
		return data;
	}

	/** Waits, running the main looper, until done (20 s at most). */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// At most 2000 rounds of a 10 ms sleep bound the wait near 20 s; idling the main looper in
		// each round lets callbacks posted to the main thread run.
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// A timeout fails the test here instead of returning quietly.
		assertTrue(done.getAsBoolean());
	}

	/** As the engine calls it: from the game thread. */
	private void downloadAsync(final String url, final String fileName) {
		GameApp.mView.gameThreadQueueEvent(() -> ClientFileDownload.ClientDownloadFileAsync(url, dir, fileName, 10000));
	}

	@Test
	public void asyncDownloadLandsInDirAndTellsEngine() throws Exception {
		byte[] data = host("client/res/a.bin", 3000);
		downloadAsync("http://files.example/client/res/a.bin", "a.bin");
		// Success is reported as 1 with the file name, and the saved bytes must equal the hosted
		// ones.
		await(() -> Engine.calls().contains("OnClientDownloadFileR(1, a.bin)"));
		assertArrayEquals(data, FileUtils.readFileToByteArray(new File(dir, "a.bin")));
	}

	@Test
	public void asyncFailureRemovesOldFileAndTellsEngine() throws Exception {
		// gone.bin is not hosted and no-such-host cannot be reached; both report 0, the partial
		// file written beforehand is deleted and no bad.bin is left behind.
		File stale = new File(dir, "gone.bin");
		FileUtils.writeStringToFile(stale, "partial", StandardCharsets.UTF_8);
		downloadAsync("http://files.example/client/gone.bin", "gone.bin");
		downloadAsync("http://no-such-host.example/client/a.bin", "bad.bin");
		await(() -> Engine.calls().contains("OnClientDownloadFileR(0, gone.bin)")
				&& Engine.calls().contains("OnClientDownloadFileR(0, bad.bin)"));
		assertFalse(stale.exists());
		assertFalse(new File(dir, "bad.bin").exists());
	}

	@Test
	public void blockingDownloadMakesFoldersAndWritesNothingOn4xx() throws Exception {
		byte[] data = host("client/res/b.bin", 2500);
		// The file name may include subfolders, here x/y, which the blocking call creates before
		// writing.
		ClientFileDownload.ClientDownloadFile("https://files.example/client/res/b.bin", dir, "x/y/b.bin", 10000);
		assertArrayEquals(data, FileUtils.readFileToByteArray(new File(dir, "x/y/b.bin")));

		// none.bin is not hosted, so the error reply leaves no file behind.
		ClientFileDownload.ClientDownloadFile("https://files.example/client/none.bin", dir, "x/none.bin", 10000);
		assertFalse(new File(dir, "x/none.bin").exists());
	}

	@Test
	public void jsonPostsHandFirstLineToEngine() throws Exception {
		ClientFileDownload.GetSameGameInfo("http://files.example/game/same", "{\"role\":1}");
		ClientFileDownload.GetJsonDataFromURLASY("https://files.example/game/data", "p7", "{\"a\":2}");
		// Waits for exactly two engine calls; the engine receives {"role":1} and {"a":2} back from
		// the stub, and GetJsonDataFromURLASY also passes on its id p7.
		await(() -> Engine.calls().size() == 2);
		assertTrue(Engine.calls().contains("OnSameGameInfo([{\"role\":1}])"));
		assertTrue(Engine.calls().contains("OnGetJsonDataCallBack([{\"a\":2}], p7)"));
	}
}
