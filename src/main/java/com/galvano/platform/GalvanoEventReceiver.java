package com.galvano.platform;

import org.json.JSONObject;

public interface GalvanoEventReceiver {
	void onSuccessEvent(GalvanoEvent event, JSONObject data);

	void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage);
}
