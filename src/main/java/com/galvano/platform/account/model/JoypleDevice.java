package com.galvano.platform.account.model;

import org.json.JSONObject;

/** One device of a profile's "devices". */
public class JoypleDevice {
	private final JSONObject json;

	public JoypleDevice(JSONObject json) {
		this.json = json;
	}
}
