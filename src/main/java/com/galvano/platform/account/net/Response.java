package com.galvano.platform.account.net;

import com.galvano.platform.account.model.common.JoypleAPIError;

import org.json.JSONObject;

/**
 * An account API answer: the HTTP code and the JSON {"status":1,"result":{...}} or
 * {"status":0,"error":{"errorCode":n,"errorType":"..."}}.
 */
public class Response {
	private final int responseCode;
	private final JSONObject json;

	public Response(int responseCode, String body) {
		this.responseCode = responseCode;
		JSONObject parsed = null;
		try {
			parsed = body == null ? null : new JSONObject(body);
		} catch (Exception e) {
			parsed = null;
		}
		this.json = parsed;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public boolean isSuccess() {
		return json != null && json.optInt("status") != 0;
	}

	/** "result" of the answer, or the whole answer when it has none. */
	public JSONObject getResult() {
		JSONObject result = json == null ? null : json.optJSONObject("result");
		return result != null ? result : json;
	}

	/** The server's error, or null when the answer holds none. */
	public JoypleAPIError getAPIError() {
		JSONObject error = json == null ? null : json.optJSONObject("error");
		return error == null ? null : new JoypleAPIError(error.optInt("errorCode", -500), error.optString("errorType"));
	}
}
