/*
 * Posts one prebuilt JSON string over HTTPS on a background thread to a fixed debug log endpoint.
 * It returns the status code with the response text, or the exception, as a Result.
 * RequestHttpsAsyncTask.sendLog starts it and passes the serialized log envelope as the only
 * argument.
 */
package com.galvano.tracker.net;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class SendLogRequestHttpsAsyncTask extends AsyncTask<String, Void, SendLogRequestHttpsAsyncTask.Result> {

    private String paramString;

    private static final String URL = "https://sdk-deploy.example/debug/save";

    private boolean isRequestFail = false;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(SendLogRequestHttpsAsyncTask.Result result) {
        super.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected SendLogRequestHttpsAsyncTask.Result doInBackground(String... param) {

        // Only the first argument is used. Calling execute with no argument throws
        // ArrayIndexOutOfBoundsException before the try.
        paramString = param[0];

        HttpsURLConnection httpsUrlConnection = null;

        try {

            httpsUrlConnection = (HttpsURLConnection) new URL(URL).openConnection();

            // Connect and read timeouts are fixed at 3000 ms each, so a slow endpoint fails within
            // about three seconds per phase.
            httpsUrlConnection.setConnectTimeout(3000);
            httpsUrlConnection.setReadTimeout(3000);

            httpsUrlConnection.setRequestMethod("POST");
            httpsUrlConnection.setDoInput(true);
            httpsUrlConnection.setDoOutput(true);

            // A redirect is not followed, and its 3xx code is returned as it is.
            httpsUrlConnection.setInstanceFollowRedirects(false);
            httpsUrlConnection.setRequestProperty("Content-Type",
                                                  "application/json");

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(httpsUrlConnection.getOutputStream(), "UTF-8"));
            writer.write(paramString);
            writer.close();

            int retCode = httpsUrlConnection.getResponseCode();

            String resultStr = "";

            // Only a 200 body is read, one line at a time with a newline added back after each.
            // Other codes leave resultStr empty.
            if (retCode == HttpsURLConnection.HTTP_OK) {

                BufferedReader br = new BufferedReader(new InputStreamReader(httpsUrlConnection.getInputStream(), "UTF-8"));

                String tempReadStr = br.readLine();

                while (tempReadStr != null) {
                    resultStr += tempReadStr + "\n";
                    tempReadStr = br.readLine();
                }

                br.close();
            } else {
                isRequestFail = true;
            }

            httpsUrlConnection.disconnect();

            // The Result is built for any status, so a failure status shows only through
            // mResultCode.
            return new Result(resultStr, retCode);

        } catch (Exception ex) {
            // Network and I/O failures are returned as a Result holding the exception, never
            // thrown. The connection is let go with its socket and streams.
            if (httpsUrlConnection != null) {
                httpsUrlConnection.disconnect();
            }
            return new Result(ex);
        }
    }

    /**
     * Has the same shape as the Result in RequestHttpsAsyncTask: a body and code, or an exception
     * with code 0.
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

}
