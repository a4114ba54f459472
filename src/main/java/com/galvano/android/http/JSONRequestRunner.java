package com.galvano.android.http;

import org.json.JSONObject;

public class JSONRequestRunner extends RequestRunner<JSONObject> {

	public JSONRequestRunner(AbstractRequest.Builder builder) {
		super(builder);
	}

	@Override
	protected JSONObject parse(String body) throws Exception {
		return new JSONObject(body);
	}
}
