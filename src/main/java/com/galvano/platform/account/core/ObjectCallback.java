/*
 * Gets the model object built from an answer, or the failed Response.
 */
package com.galvano.platform.account.core;

import com.galvano.platform.account.net.Response;

public interface ObjectCallback<T> {
	void onComplete(T object, Response response);

	void onError(Response response);
}
