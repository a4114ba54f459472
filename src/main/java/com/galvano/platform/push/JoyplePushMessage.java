package com.galvano.platform.push;

import android.content.Context;
import android.os.Bundle;

/**
 * One push message, local or remote, as its Bundle carries it: title, body, display_type
 * (1 shows always, 2 only while the game is in the background) and local_push_event_id.
 */
public class JoyplePushMessage {

	public static final int DISPLAY_ALWAYS = 1;
	public static final int DISPLAY_BACKGROUND_ONLY = 2;

	private final String _title;
	private final String _body;
	private final int _displayType;
	private final int _eventId;

	public JoyplePushMessage(Context context, Bundle bundle) {
		_title = bundle.getString("title", "");
		_body = bundle.getString("body", "");
		// a local push gives display_type as a number, a remote message's data as text
		Object displayType = bundle.get("display_type");
		_displayType = displayType == null ? DISPLAY_ALWAYS : Integer.parseInt(String.valueOf(displayType));
		_eventId = bundle.getInt("local_push_event_id", 0);
	}

	public String getTitle() {
		return _title;
	}

	public String getBody() {
		return _body;
	}

	public int getDisplayType() {
		return _displayType;
	}

	public int getEventId() {
		return _eventId;
	}
}
