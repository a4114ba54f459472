/*
 * Stand-in (not the real com.loopj.wanmei.android.http, a renamed fork of an HTTP client): only the
 * members ClientFileDownload calls. get() really fetches the url on the thread pool it is given and
 * hands the answer to the handler, which writes it to its file.
 */
package com.loopj.wanmei.android.http;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class AsyncHttpClient {
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private ThreadPoolExecutor threadPool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
	private int timeout = 10 * 1000;

	/** A header sent with every later request; a second value for the same name replaces it. */
	public synchronized void addHeader(String header, String value) {
		headers.put(header, value);
	}

	public synchronized void setThreadPool(ThreadPoolExecutor threadPool) {
		this.threadPool = threadPool;
	}

	/** Connect and read timeout, in milliseconds. */
	public synchronized void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public synchronized void get(final String url, final BinaryHttpResponseHandler responseHandler) {
		final Map<String, String> sent = new LinkedHashMap<String, String>(headers);
		final int t = timeout;
		threadPool.execute(new Runnable() {
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(t);
					conn.setReadTimeout(t);
					for (Map.Entry<String, String> h : sent.entrySet()) {
						conn.setRequestProperty(h.getKey(), h.getValue());
					}
					responseHandler.receive(conn);
				} catch (Throwable e) {
					responseHandler.sendFailure(e);
				}
			}
		});
	}
}
