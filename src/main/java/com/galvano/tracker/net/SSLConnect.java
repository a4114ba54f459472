package com.galvano.tracker.net;

import android.util.Log;

import com.galvano.tracker.JoypleTrackerLib;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Opens the HTTPS connection a log is posted over: POST of JSON with the given timeouts and no
 * redirects. Opening does not connect yet; the connection is made when the body is written.
 */
public class SSLConnect {

    /**
     * @return the opened connection, or null when it cannot be opened
     */
    public HttpsURLConnection postHttps(String urlAddr, int connectTimeout, int readTimeout) {
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(urlAddr).openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Content-Type", "application/json");
            return connection;
        } catch (IOException e) {
            if (JoypleTrackerLib.isVisibleLog) {
                Log.e("JoypleTracker", "SSLConnect::postHttps Exception=" + e);
            }
            return null;
        }
    }
}
