package com.galvano.platform.account.model;

import org.json.JSONObject;

/** One sign-in service of a profile, e.g. {"service_type":"guest","is_connected":1}. */
public class JoypleService {
	private final JSONObject json;

	public JoypleService(JSONObject json) {
		this.json = json;
	}

	public String getServiceType() {
		return json.optString("service_type");
	}

	public int isConnected() {
		return json.optInt("is_connected");
	}
}
