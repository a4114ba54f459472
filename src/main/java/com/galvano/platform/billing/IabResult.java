package com.galvano.platform.billing;

import android.content.Context;

/**
 * The outcome of a billing call: response 0 is success, any other value an error code.
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message, Context context) {
		this.mResponse = response;
		this.mMessage = message == null ? "" : message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	@Override
	public String toString() {
		return "IabResult: " + mResponse + " " + mMessage;
	}
}
