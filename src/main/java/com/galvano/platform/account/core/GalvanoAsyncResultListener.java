/*
 * Joyple.isUpdatedAdvertisingId answers through it with YES or NO for a changed advertising id.
 */
package com.galvano.platform.account.core;

public interface GalvanoAsyncResultListener {

	enum GalvanoAsyncResultEvent {
		UPDATED_ADVERTISING_INFO_YES, UPDATED_ADVERTISING_INFO_NO
	}

	void onReceiveEvent(GalvanoAsyncResultEvent event);
}
