/*
 * Runs background tasks on one fixed thread pool behind a lazily held singleton; the pool is sized
 * to the processor count and created on the first execute. shutdown tries to interrupt running
 * tasks, drops queued ones and discards the pool, so a later execute builds a fresh one. Both
 * methods lock the instance.
 */
package com.galvano.platform;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JoypleThreadManager {

	private ExecutorService _executorService;

	private static final class JoypleThreadManagerHolder {
		public static final JoypleThreadManager instance = new JoypleThreadManager();
	}

	public static JoypleThreadManager getInstance() {
		return JoypleThreadManagerHolder.instance;
	}

	public synchronized void execute(Runnable runnable) {

		if (_executorService == null) {
			_executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
		}

		_executorService.execute(runnable);
	}

	public synchronized void shutdown() {

		if (_executorService != null) {
			Log.d("Test", "JoypleThreadManager : shutdown");
			_executorService.shutdownNow();
			_executorService = null;
		}
	}

}
