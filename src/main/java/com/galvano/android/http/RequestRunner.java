package com.galvano.android.http;

import android.os.Handler;
import android.os.Looper;

import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.JoypleThreadManager;

/**
 * Runs a request: call() on a worker thread with the answer handed to the main thread, get()
 * blocking on the caller's thread. A failed request or an answer that can't be read gives null.
 */
public abstract class RequestRunner<T> {

	public interface ResponseHandler<T> {
		void onResponse(T response);
	}

	private final AbstractRequest request;

	protected RequestRunner(AbstractRequest.Builder builder) {
		this.request = builder.build();
	}

	protected abstract T parse(String body) throws Exception;

	public T get() {
		try {
			return parse(request.execute());
		} catch (Exception e) {
			JoypleLogger.d("[RequestRunner] %s failed : %s", request.getUrl(), e);
			return null;
		}
	}

	public void call(final ResponseHandler<T> handler) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		JoypleThreadManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				final T response = get();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						handler.onResponse(response);
					}
				});
			}
		});
	}
}
