/*
 * Wraps the profile JSON and builds fresh model objects from it on each getter call, so a change
 * to a returned list doesn't touch the profile. JoypleAPI keeps the latest profile in JoypleData.
 */
package com.galvano.platform.account.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The profile answer: "user_info", "services", "devices" and "games", each there when its scope
 * was asked for; a part that is missing reads as null.
 */
public class JoypleProfile {
	private final JSONObject json;

	public JoypleProfile(JSONObject json) {
		this.json = json;
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}

	public JoypleUser getUserInfo() {
		JSONObject user = json.optJSONObject("user_info");
		return user == null ? null : new JoypleUser(user);
	}

	public List<JoypleService> getServices() {
		JSONArray array = json.optJSONArray("services");
		// A key that is absent or not an array gives null, while "services": [] gives an empty
		// list, so callers must tell the two apart.
		if (array == null) {
			return null;
		}
		List<JoypleService> list = new ArrayList<JoypleService>();
		for (int i = 0; i < array.length(); i++) {
			// optJSONObject gives null for a non-object entry, which is still wrapped and added,
			// so the list size always matches the array length.
			list.add(new JoypleService(array.optJSONObject(i)));
		}
		return list;
	}

	public List<JoypleDevice> getDevices() {
		JSONArray array = json.optJSONArray("devices");
		if (array == null) {
			return null;
		}
		List<JoypleDevice> list = new ArrayList<JoypleDevice>();
		for (int i = 0; i < array.length(); i++) {
			list.add(new JoypleDevice(array.optJSONObject(i)));
		}
		return list;
	}

	public List<JoypleGame> getGames() {
		JSONArray array = json.optJSONArray("games");
		if (array == null) {
			return null;
		}
		List<JoypleGame> list = new ArrayList<JoypleGame>();
		for (int i = 0; i < array.length(); i++) {
			list.add(new JoypleGame(array.optJSONObject(i)));
		}
		return list;
	}
}
