package com.galvano.platform.account.net;

import android.os.Handler;
import android.os.Looper;

import com.galvano.android.http.AbstractRequest;
import com.galvano.android.utils.CodecUtils;
import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.Galvano;
import com.galvano.platform.JoypleSharedPreferenceManager;
import com.galvano.platform.JoypleThreadManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One account API request. The request type adds who asks: API the access token, GUEST the
 * client secret, COMMON both (the token when there is one); every type sends the game code.
 * GET sends the parameters as the query, POST as a form body. It runs on a worker thread and
 * answers on the main thread: onComplete with "result" when the answer's status is not 0, else
 * onError; a JSONException out of onComplete ends in onError too.
 */
public class Request {
	private static final int TIMEOUT_MS = 15000;

	public enum Method {
		GET, POST
	}

	public enum RequestType {
		API, GUEST, COMMON
	}

	protected final String uri;
	protected final Map<String, String> params = new LinkedHashMap<String, String>();
	private Method method = Method.GET;
	private RequestType requestType = RequestType.API;
	private String accessToken;
	private JoypleAppResponse responseHandler;

	public Request(String uri) {
		this.uri = uri;
	}

	public void appendParam(String key, String value) {
		params.put(key, value == null ? "" : value);
	}

	public void setMethod(Method method) {
		this.method = method;
	}

	public void setRequestType(RequestType requestType) {
		this.requestType = requestType;
	}

	/** The token to send instead of the stored one. */
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setResponseHandler(JoypleAppResponse responseHandler) {
		this.responseHandler = responseHandler;
	}

	protected void send(Method method, JoypleAppResponse handler) {
		this.method = method;
		this.responseHandler = handler;
		send();
	}

	public void send() {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		JoypleThreadManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				final Response response = execute();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						deliver(response);
					}
				});
			}
		});
	}

	private void deliver(Response response) {
		if (responseHandler == null) {
			return;
		}
		if (!response.isSuccess()) {
			responseHandler.onError(response);
			return;
		}
		try {
			responseHandler.onComplete(response.getResult(), response);
		} catch (JSONException e) {
			JoypleLogger.e(e, "[Request] %s answer can't be read", uri);
			responseHandler.onError(new Response(response.getResponseCode(), null));
		}
	}

	/** The parameters with those of the request type. */
	protected Map<String, String> allParams() {
		Map<String, String> all = new LinkedHashMap<String, String>(params);
		String token = accessToken != null ? accessToken
				: Galvano.getStaticContext() == null ? null : JoypleSharedPreferenceManager.getAccessToken(Galvano.getStaticContext());
		if (requestType != RequestType.GUEST && token != null) {
			all.put("access_token", token);
		}
		if (requestType != RequestType.API) {
			all.put("client_secret", String.valueOf(Galvano.getClientSecret()));
		}
		all.put("game_code", String.valueOf(Galvano.getGameCode()));
		return all;
	}

	protected String contentType() {
		return "application/x-www-form-urlencoded; charset=utf-8";
	}

	/** The POST body; null sends none. */
	protected byte[] body() throws IOException {
		return CodecUtils.encodeURLParameters(allParams()).getBytes(StandardCharsets.UTF_8);
	}

	protected String url() throws IOException {
		String url = uri.startsWith("/") ? Galvano.getApiUrl() + uri : uri;
		if (method == Method.GET) {
			url += "?" + CodecUtils.encodeURLParameters(allParams());
		}
		return url;
	}

	/** Sends the request now, on this thread. */
	public Response execute() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url()).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestMethod(method.name());
			if (method == Method.POST) {
				byte[] body = body();
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType());
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
			}
			int code = conn.getResponseCode();
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			return new Response(code, in == null ? "" : AbstractRequest.readText(in));
		} catch (IOException e) {
			JoypleLogger.d("[Request] %s failed : %s", uri, e);
			return new Response(-1, null);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
