package com.galvano.platform;

import com.galvano.android.http.RequestRunner;

import org.json.JSONObject;

/**
 * Reads an SDK API answer {"status":1,"result":{...}} or {"status":0,"error":{"errorCode":n,
 * "errorType":"..."}}. Success gives events[0] with "result" (the whole answer when it has none);
 * failure gives events[1] with the server's error, or -500 when there is no readable answer.
 */
public class GalvanoResponseHandler implements RequestRunner.ResponseHandler<JSONObject> {
	protected final GalvanoEvent[] events;
	protected final GalvanoEventReceiver receiver;

	public GalvanoResponseHandler(GalvanoEvent[] events, GalvanoEventReceiver receiver) {
		this.events = events;
		this.receiver = receiver;
	}

	@Override
	public void onResponse(JSONObject response) {
		if (receiver == null) {
			return;
		}
		if (response == null) {
			receiver.onFailedEvent(events[1], -500, "NETWORK_ERROR");
		} else if (response.optInt("status") != 0) {
			JSONObject result = response.optJSONObject("result");
			receiver.onSuccessEvent(events[0], result != null ? result : response);
		} else {
			JSONObject error = response.optJSONObject("error");
			if (error == null) {
				receiver.onFailedEvent(events[1], -500, events[1].name());
			} else {
				receiver.onFailedEvent(events[1], error.optInt("errorCode", -500), error.optString("errorType"));
			}
		}
	}
}
