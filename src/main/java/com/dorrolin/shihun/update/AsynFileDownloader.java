package com.dorrolin.shihun.update;

import android.content.Intent;

import com.dorrolin.shihun.game.GameApp;
import com.dorrolin.shihun.game.NativeCrashManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches the files the engine asks for, one after another on one worker thread, through
 * FileDownloader. With bProgress the update screen is shown while they download.
 */
public class AsynFileDownloader {
	private static ExecutorService m_worker = null;
	/** Whether files shown on the update screen are still downloading; guarded by this class. */
	static boolean m_progressPending = false;

	/** The engine's entry: fetches srcs[i] to dsts[i] for each i, in order. */
	public static synchronized void DownloadFiles(final String[] srcs, final String[] dsts, final boolean bProgress) {
		if (m_worker == null) {
			m_worker = Executors.newSingleThreadExecutor();
		}
		m_progressPending |= bProgress;
		if (bProgress && UpdateEngineActivity.m_instance == null) {
			GameApp app = GameApp.getApp();
			app.startActivity(new Intent(app, UpdateEngineActivity.class));
		}
		m_worker.execute(new Runnable() {
			public void run() {
				for (int i = 0; i < srcs.length && !Thread.currentThread().isInterrupted(); i++) {
					if (!FileDownloader.DownloadOneFile(srcs[i], dsts[i], bProgress)) {
						NativeCrashManager.SDXLLog("AsynFileDownloader failed src = " + srcs[i] + ", dst = " + dsts[i]);
					}
				}
				final UpdateEngineActivity screen;
				synchronized (AsynFileDownloader.class) {
					// a screen that comes up after this sees that its files are done and closes
					if (bProgress) {
						m_progressPending = false;
					}
					screen = UpdateEngineActivity.m_instance;
				}
				if (bProgress && screen != null) {
					screen.runOnUiThread(new Runnable() {
						public void run() {
							screen.finish();
						}
					});
				}
			}
		});
	}

	/** Stops the worker: the file being fetched is the last one. */
	public static synchronized void ShutDown() {
		if (m_worker != null) {
			m_worker.shutdownNow();
			m_worker = null;
		}
	}
}
