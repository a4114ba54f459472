package com.galvano.platform;

import org.json.JSONObject;

public interface GalvanoService {
	void receiveEvent(GalvanoEvent event, JSONObject data);
}
