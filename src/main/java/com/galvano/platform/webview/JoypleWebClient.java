/*
 * Forwards WebView page events to the one WebEventListener given at construction. Each override
 * first lets WebViewClient do its default work and then calls the listener if one was set. HTTP
 * errors are also written to the debug log with their status code and URL.
 */
package com.galvano.platform.webview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvano.android.utils.JoypleLogger;

/**
 * The SDK's web view client: reports page start, finish and HTTP errors to its listener.
 */
public class JoypleWebClient extends WebViewClient {

	private static final String TAG = "[JoypleWebClient] ";

	public interface WebEventListener {
		void onPageStarted(WebView webView, String url, Bitmap favicon);

		void onPageFinished(WebView webView, String url);

		void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse);
	}

	private final Activity _activity;
	private final WebEventListener _listener;

	public JoypleWebClient(Activity activity, WebEventListener listener) {
		_activity = activity;
		_listener = listener;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// Page starts reach the listener only while the activity is not finishing; page finishes
		// and HTTP errors are forwarded whatever the activity's state.
		if (!_activity.isFinishing() && _listener != null) {
			_listener.onPageStarted(view, url, favicon);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (_listener != null) {
			_listener.onPageFinished(view, url);
		}
	}

	@Override
	public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
		super.onReceivedHttpError(view, request, errorResponse);
		// Writes e.g. "[JoypleWebClient] http error 404 : <url>" through the logger's format
		// arguments before forwarding the error.
		JoypleLogger.d(TAG + "http error %d : %s", errorResponse.getStatusCode(), request.getUrl());
		if (_listener != null) {
			_listener.onReceivedHttpError(view, request, errorResponse);
		}
	}
}
