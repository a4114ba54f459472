package com.galvano.platform.account.model;

import org.json.JSONObject;

/** One game of a profile's "games". */
public class JoypleGame {
	private final JSONObject json;

	public JoypleGame(JSONObject json) {
		this.json = json;
	}
}
