package com.galvano.platform.account;

import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.core.ObjectCallback;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.account.model.local.JoypleData;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests that answer with a model object, sent with a session's token.
 */
public class JoypleAPI {
	public static final String PROFILE_URI = "/account/profile";
	public static final String CUSTOMER_WEB_PATH = "/account/customer";
	/** Set from the API base URL when Galvano starts. */
	public static String JOYPLE_CUSTOMER_WEB_URL = "https://api.galvano.example" + CUSTOMER_WEB_PATH;

	/**
	 * A request whose answer ("result") is built into clazz through its JSONObject constructor; a
	 * JoypleProfile is also kept in JoypleData.
	 */
	public static <T> Request getAbstractRequest(Request.Method method, JoypleSession session, String uri,
	                                             final ObjectCallback<T> callback, final Class<T> clazz) {
		Request request = new Request(uri);
		request.setMethod(method);
		request.setRequestType(Request.RequestType.API);
		request.setAccessToken(session == null ? null : session.getAccessToken());
		request.setResponseHandler(new JoypleAppResponse() {
			@Override
			public void onComplete(JSONObject json, Response response) throws JSONException {
				T object;
				try {
					object = clazz.getConstructor(JSONObject.class).newInstance(json);
				} catch (Exception e) {
					JoypleLogger.e(e, "[JoypleAPI] %s can't be built", clazz.getSimpleName());
					throw new JSONException(e.toString());
				}
				if (object instanceof JoypleProfile) {
					JoypleData.getInstance().setProfile((JoypleProfile) object);
				}
				callback.onComplete(object, response);
			}

			@Override
			public void onError(Response response) {
				callback.onError(response);
			}
		});
		return request;
	}

	public static void requestAPI(Request request) {
		request.send();
	}
}
