package com.galvano.platform;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

/**
 * Starts an activity for a result and hands the result to the listener given for its request
 * code, once the starting activity passes it to handleOnActivityResult.
 */
public class ActivityResultHelper {

	public interface ActivityResultListener {
		void onActivityResult(int resultCode, Intent intent);
	}

	private static final SparseArray<ActivityResultListener> _listeners = new SparseArray<ActivityResultListener>();

	public static void startActivityForResult(Activity activity, int requestCode, Intent intent, ActivityResultListener listener) {
		synchronized (_listeners) {
			_listeners.put(requestCode, listener);
		}
		activity.startActivityForResult(intent, requestCode);
	}

	public static void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
		ActivityResultListener listener;
		synchronized (_listeners) {
			listener = _listeners.get(requestCode);
			_listeners.remove(requestCode);
		}
		if (listener != null) {
			listener.onActivityResult(resultCode, data);
		}
	}
}
