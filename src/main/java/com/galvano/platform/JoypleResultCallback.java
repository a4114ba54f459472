/*
 * Receives a JoypleResult when an SDK call, such as showProfileByUI, ends.
 */
package com.galvano.platform;

public interface JoypleResultCallback<T> {
	void onResult(JoypleResult<T> result);
}
