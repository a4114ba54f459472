package com.galvano.platform.push;

import com.galvano.platform.GalvanoEvent;
import com.galvano.platform.GalvanoEventReceiver;
import com.galvano.platform.GalvanoResponseHandler;

import org.json.JSONObject;

/**
 * Reads a push server answer as GalvanoResponseHandler does, but a success hands the whole answer
 * on, since the push callers read its "result" themselves.
 */
public class JoypleNotificationResponseHandler extends GalvanoResponseHandler {

	public JoypleNotificationResponseHandler(GalvanoEvent[] events, GalvanoEventReceiver receiver) {
		super(events, receiver);
	}

	@Override
	public void onResponse(JSONObject response) {
		if (receiver != null && response != null && response.optInt("status") != 0) {
			receiver.onSuccessEvent(events[0], response);
		} else {
			super.onResponse(response);
		}
	}
}
