/*
 * Stand-in (not the real com.loopj.wanmei.android.http, a renamed fork of an HTTP client): writes a
 * 2xx answer's body to dir + fileName and calls onSuccess, or calls onFailure, with fileName as the
 * key. Callbacks run on the looper of the thread that made the handler, or, when that thread has
 * none, on the download thread.
 */
package com.loopj.wanmei.android.http;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.commons.io.FileUtils;

public class BinaryHttpResponseHandler {
	private final String fileName;
	private final String dir;
	private final Handler handler;

	public BinaryHttpResponseHandler(String fileName, String dir) {
		this.fileName = fileName;
		this.dir = dir;
		this.handler = Looper.myLooper() == null ? null : new Handler(Looper.myLooper());
	}

	/** @param fileName the key: the file name the handler was made with */
	public void onSuccess(int statusCode, String fileName) {
	}

	/** @param fileName the key: the file name the handler was made with */
	public void onFailure(Throwable error, String fileName) {
	}

	void receive(HttpURLConnection conn) throws IOException {
		final int status;
		try {
			status = conn.getResponseCode();
			if (status / 100 != 2) {
				throw new IOException("HTTP " + status + " " + conn.getResponseMessage());
			}
			InputStream in = conn.getInputStream();
			FileUtils.copyInputStreamToFile(in, new File(dir + fileName));
		} finally {
			conn.disconnect();
		}
		deliver(new Runnable() {
			public void run() {
				onSuccess(status, fileName);
			}
		});
	}

	void sendFailure(final Throwable error) {
		deliver(new Runnable() {
			public void run() {
				onFailure(error, fileName);
			}
		});
	}

	private void deliver(Runnable r) {
		if (handler != null) {
			handler.post(r);
		} else {
			r.run();
		}
	}
}
