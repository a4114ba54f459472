/*
 * Tracks whether any of the app's activities is resumed by counting resume and pause callbacks. It
 * sees them only once registered as the application's activity lifecycle callbacks.
 */
package com.galvano.platform.push;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's resumed activities: the app is in the foreground while one of them is resumed.
 */
public class JoypleAppStatus implements Application.ActivityLifecycleCallbacks {

	private int _resumed = 0;

	public boolean isForeground() {
		return _resumed > 0;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		_resumed++;
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// The guard keeps the count from going below zero when a pause arrives without a matching
		// resume, e.g. for an activity resumed before registration.
		if (_resumed > 0) {
			_resumed--;
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

	@Override
	public void onActivityStarted(Activity activity) {}

	@Override
	public void onActivityStopped(Activity activity) {}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

	@Override
	public void onActivityDestroyed(Activity activity) {}
}
