package com.galvano.platform.account.net;

/**
 * An account API request with its own parameters; API request type unless set.
 */
public class JoypleAppRequest extends Request {

	public JoypleAppRequest(String uri) {
		super(uri);
	}

	public void addParameter(String key, String value) {
		appendParam(key, value);
	}

	public void addParameter(String key, int value) {
		appendParam(key, String.valueOf(value));
	}

	public void get(JoypleAppResponse response) {
		send(Method.GET, response);
	}

	public void post(JoypleAppResponse response) {
		send(Method.POST, response);
	}
}
