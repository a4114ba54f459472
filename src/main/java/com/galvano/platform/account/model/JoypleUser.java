/*
 * Reads fields straight from user_info on each call; a missing key yields an empty string rather
 * than null.
 */
package com.galvano.platform.account.model;

import org.json.JSONObject;

/** "user_info" of a profile. */
public class JoypleUser {
	private final JSONObject json;

	public JoypleUser(JSONObject json) {
		this.json = json;
	}

	public String getUserKey() {
		return json.optString("userkey");
	}

	public String getNickName() {
		return json.optString("nickname");
	}
}
