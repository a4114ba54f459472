/*
 * Handler for one JoypleAppRequest: onComplete gets the JSON answer and may throw JSONException,
 * and onError gets the failed Response.
 */
package com.galvano.platform.account.net;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JoypleAppResponse {
	public abstract void onComplete(JSONObject json, Response response) throws JSONException;

	public abstract void onError(Response response);
}
