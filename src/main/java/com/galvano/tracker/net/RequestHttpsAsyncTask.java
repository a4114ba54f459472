/*
 * Posts one JSON body over HTTPS on a background thread and wraps either the status code and
 * response text, or the exception raised, in a Result. Before sending and after reading, it
 * mirrors the request and the response as JSON envelopes to a debug log endpoint through
 * SendLogRequestHttpsAsyncTask. It does this only when the PowerDebug property is true. Each
 * mirrored entry carries a counter kept in shared preferences, which rises by one per log built.
 */
package com.galvano.tracker.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.galvano.tracker.JoypleTrackerLib;
import com.galvano.tracker.JoypleTrackerProperties;
import com.galvano.tracker.utils.DeviceInfoUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestHttpsAsyncTask extends AsyncTask<String, Void, RequestHttpsAsyncTask.Result> {

    private static final int API_REQUEST_FAIL = 0;
    private static final int API_REQUEST_SUCCESS = 1;

    private static final int API_SYSTEM_ERROR = 801;

    /**
     * Used only to build debug log entries: it supplies the package name and the shared
     * preferences that hold the counter.
     */
    private Context context = null;

    private String paramString;
    private String cacheKey = null;

    public RequestHttpsAsyncTask(Context ctx) {
        super();
        context = ctx;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    // datas: url, body, connect timeout, read timeout, cache key
    @Override
    protected RequestHttpsAsyncTask.Result doInBackground(String... datas) {
        // A cancelled task or an empty argument array gives null rather than a Result.
        if (isCancelled() == true) {
            return null;
        }
        if (datas == null || datas.length <= 0) {
            return null;
        }

        Result result = null;

        // All five entries must be present, and both timeouts must be decimal milliseconds. These
        // are read before the try, so a short array or a non-numeric timeout throws out of the
        // task instead of producing a Result.
        String urlAddr = datas[0];
        paramString = datas[1];

        Integer conectTimeOut = Integer.parseInt(datas[2]);
        Integer readTimeOut = Integer.parseInt(datas[3]);

        cacheKey = datas[4];

        HttpsURLConnection httpsUrlConnection = null;

        try {

            URL url = new URL(urlAddr);

            if (JoypleTrackerLib.isVisibleLog) {
                Log.i("JoypleTracker", "url: : " + urlAddr);
            }

            JSONObject requestJSONObject = new JSONObject();

            // url, http헤더, http바디 json object
            requestJSONObject.put("project", "JoypleTracker");
            requestJSONObject.put("http", "request");
            requestJSONObject.put("header", "");
            requestJSONObject.put("url", urlAddr);
            // The body must be JSON object text. Anything else throws JSONException here, which is
            // caught below, so no request is sent and the Result carries the exception.
            requestJSONObject.put("body", new JSONObject(paramString));

            sendLog("RequestHttpsAsyncTask", 0, requestJSONObject);

            String resultStr = "";

            httpsUrlConnection = (HttpsURLConnection) url.openConnection();

            httpsUrlConnection.setConnectTimeout(conectTimeOut);
            httpsUrlConnection.setReadTimeout(readTimeOut);

            httpsUrlConnection.setRequestMethod("POST");
            httpsUrlConnection.setDoInput(true);
            httpsUrlConnection.setDoOutput(true);

            // Redirects are not followed, so a 3xx status comes back as retCode with an empty
            // body.
            httpsUrlConnection.setInstanceFollowRedirects(false);
            httpsUrlConnection.setRequestProperty("Content-Type",
                    "application/json");

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(httpsUrlConnection.getOutputStream(), "UTF-8"));
            writer.write(paramString);
            writer.close();

            int retCode = httpsUrlConnection.getResponseCode();

            // Only a 200 response body is read, and any other status leaves resultStr empty.
            if (retCode == HttpsURLConnection.HTTP_OK) {

                BufferedReader br = new BufferedReader(new InputStreamReader(httpsUrlConnection.getInputStream(), "UTF-8"));

                String tempReadStr = br.readLine();

                while (tempReadStr != null) {
                    // readLine drops line endings, so each line is put back with a newline: a body
                    // of "a\r\nb" becomes "a\nb\n".
                    resultStr += tempReadStr + "\n";
                    tempReadStr = br.readLine();
                }

                br.close();
            }

            httpsUrlConnection.disconnect();

            if (JoypleTrackerLib.isVisibleLog) {
                Log.i("JoypleTracker", "RequestHttpsAsyncTask::doInBackground resultStr=" + resultStr);
                Log.i("JoypleTracker", "RequestHttpsAsyncTask::doInBackground retCode=" + retCode);
            }

            JSONObject responseJSONObject = new JSONObject();

            // url, http헤더, http바디 json object
            responseJSONObject.put("project", "JoypleTracker");
            responseJSONObject.put("http", "response");
            responseJSONObject.put("header", "");
            responseJSONObject.put("url", urlAddr);
            // A body that is not a JSON object, such as the empty body of a non-200 status, is
            // mirrored as its text, so the Result still holds the code and body.
            Object responseBody = resultStr;
            try {
                responseBody = new JSONObject(resultStr);
            } catch (JSONException e) {
            }
            responseJSONObject.put("body", responseBody);

            sendLog("RequestHttpsAsyncTask", 0, responseJSONObject);

            // A non-200 status still yields a normal Result with a null mException, so callers
            // must check mResultCode.
            result = new Result(resultStr, retCode);

        } catch (Exception ex) {

            if (JoypleTrackerLib.isVisibleLog) {
                Log.e("JoypleTracker",
                        "RequestHttpsAsyncTask::doInBackground Exception=" + ex);
            }

            if (httpsUrlConnection != null) {
                httpsUrlConnection.disconnect();
            }

            // This Result has mResultCode 0 and a null mResultValue, which sets it apart from any
            // HTTP status.
            result = new Result(ex);
        }

        return result;
    }

    @Override
    protected void onPostExecute(RequestHttpsAsyncTask.Result result) {
        super.onPostExecute(result);
    }

    /**
     * Holds either a status code with its body text or an exception. The fields the chosen
     * constructor skips keep their defaults.
     */
    static class Result {
        public String mResultValue;
        public Exception mException;
        public int mResultCode;

        public Result(String resultValue, int retCode) {
            mResultValue = resultValue;
            mResultCode = retCode;
        }

        public Result(Exception exception) {
            mException = exception;
        }
    }

    private JSONObject getSendLogJSONObject(String class_Name,
                                            String method_Name,
                                            int act_ID,
                                            JSONObject data) {

        // Builds the debug log envelope from project, market, platform type, package name, tracker
        // version, game code, caller names and the log data. Device details are nested as a JSON
        // string, not an object.
        JSONObject root = new JSONObject();
        JSONObject device = new JSONObject();
        try {

            root.put("project", "JoypleTracker");
            // Market and game code fall back to 0 when unset.
            root.put("market", JoypleTrackerProperties.getInstance().getInt(JoypleTrackerProperties.MARKET_ID, 0));
            root.put("type", "aos");
            root.put("app_id", context.getPackageName());
            root.put("sdk_version", JoypleTrackerLib.JOYPLE_TRACKER_VERSION_CODE);
            root.put("game_code", JoypleTrackerProperties.getInstance().getInt(JoypleTrackerProperties.GAME_ID, 0));
            root.put("class_name", class_Name);
            root.put("method_name", method_Name);
            root.put("api_id", act_ID);

            device.put("udid", JoypleTrackerProperties.getInstance().getString(JoypleTrackerProperties.DEVICE_ID));
            device.put("version", DeviceInfoUtils.getDeviceOSVersion());
            device.put("model", DeviceInfoUtils.getDeviceModel());
            device.put("name", DeviceInfoUtils.getDeviceModel());
            device.put("rooting", DeviceInfoUtils.isRooted() ? 1 : 0);

            root.put("device", device.toString());
            root.put("create_date", DeviceInfoUtils.getCurrentLocalDate());

            // Reads the stored counter, writes it into this entry and stores one more: a stored 3
            // puts count 3 here and leaves 4 behind.
            int Count = getDebugCount();
            root.put("count", Count);
            setDebugCount(Count + 1);

            if (data != null) {
                root.put("data", data);
            }

        } catch (Exception ex) {
            // A failure part way through returns the envelope with only the fields put before it.
            if (JoypleTrackerLib.isVisibleLog) {
                Log.i("JoypleTracker", "getSendLogJSONObject::JSONException="
                        + ex);
            }
        }

        return root;
    }

    private void setDebugCount(int Count) {
        // commit writes synchronously. Its only caller path starts in doInBackground, off the main
        // thread.
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("JoypleTracker", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("DebugCount", Count);
        editor.commit();
    }

    private int getDebugCount() {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("JoypleTracker", Context.MODE_PRIVATE);
        return sp.getInt("DebugCount", 0);
    }

    private void sendLog(String class_Name, int act_ID, JSONObject data) {
        boolean joyPlePowerDebug = false;
        try {
            // A missing PowerDebug entry leaves check null, so toString throws; that is swallowed
            // and the flag stays false. Only a value whose text is "true", in any letter case,
            // turns it on.
            Object check = JoypleTrackerProperties.getInstance().getObject(JoypleTrackerProperties.JOYPLETRACKER_DEBUG_KEY_NAME);
            joyPlePowerDebug = Boolean.valueOf(check.toString()).booleanValue();
        } catch (Exception exception) {
        }

        if (joyPlePowerDebug == false) {
            if (JoypleTrackerLib.isVisibleLog) {
                Log.i("JoypleTracker", "Joyple Power Debug Off");
            }
            return;
        }

        // The log names its class "HTTP" and passes the caller's label as the method name.
        String class_name = "HTTP";
        String method_name = class_Name;
        int api_id = act_ID;
        String paramString = getSendLogJSONObject(class_name, method_name, api_id, data).toString();

        // The log is posted by its own task, so its outcome does not affect this request's Result.
        new SendLogRequestHttpsAsyncTask().execute(paramString);
    }
}
