package com.dorrolin.shihun.game;

import android.content.Context;
import android.view.SurfaceView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The surface the engine draws on. Engine calls from Java are queued to the game thread, in order.
 */
public class GameView extends SurfaceView {
	private final ExecutorService gameThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "GameThread");
			t.setDaemon(true);
			return t;
		}
	});

	public GameView(Context context) {
		super(context);
	}

	public void gameThreadQueueEvent(Runnable r) {
		gameThread.execute(r);
	}

	void shutDown() {
		gameThread.shutdown();
	}
}
