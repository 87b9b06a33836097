/*
 * Sends form-encoded POST requests to the backend. send builds the body from the map, skipping
 * "TYPE", which is appended to AppConfig.baseUrl to form the URL, and returns the body of a 200
 * answer; post runs send on a new thread and posts the result back to the activity's UI thread.
 */
package com.fennotix.loan.userCenter.api;

import android.app.Activity;

import com.fennotix.loan.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts form requests to the backend at AppConfig.baseUrl. "TYPE" is the path after the base URL,
 * every other entry is a form parameter.
 */
public class ApiClient {

    /**
     * Runs the request off the UI thread; both callbacks come back on the activity's UI thread.
     */
    public static void post(final Activity activity, final Map<String, String> args, final ApiCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String response = send(args);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(response);
                        }
                    });
                } catch (final IOException e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any IOException, a non-200 status included, reaches the callback as
                            // code -1 with a "network connection failed" message followed by the
                            // exception's text.
                            callback.onError(-1, "网络连接失败：" + e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Posts on the calling thread and returns the body of a 200 answer. A null value is sent as "".
     */
    public static String send(Map<String, String> args) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : args.entrySet()) {
            if (!"TYPE".equals(entry.getKey())) {
                String value = entry.getValue() == null ? "" : entry.getValue();
                // Pairs join with "&" in the map's iteration order; e.g. {event=open, label=null}
                // gives "event=open&label=" with the pairs in whatever order the HashMap yields.
                form.append(form.length() == 0 ? "" : "&").append(entry.getKey()).append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
        }
        // Example: TYPE "Stat/event?" is appended directly to baseUrl, so baseUrl must end with
        // "/".
        HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.baseUrl + args.get("TYPE")).openConnection();
        try {
            // Connect and read each give up after 15 seconds with an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // Any status other than 200 becomes an IOException such as "HTTP 500".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Reads in 4096-byte chunks until end of stream, then decodes the whole body as UTF-8.
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            // The connection is released on every path, including thrown exceptions.
            connection.disconnect();
        }
    }
}
