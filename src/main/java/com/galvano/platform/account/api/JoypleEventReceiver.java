/*
 * Hears an event's outcome: its JSON data on success, or else an error code and message.
 */
package com.galvano.platform.account.api;

import org.json.JSONObject;

public interface JoypleEventReceiver {
	void onSuccessEvent(JoypleEvent event, JSONObject data);

	void onFailedEvent(JoypleEvent event, int errorCode, String errorMessage);
}
