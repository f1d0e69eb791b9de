package com.solsazo.common;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Shows the message the message service has for this app, if any. The service's address is the
 * string resource messageServiceUrl; when it is empty nothing is fetched.
 */
public class MessageUtility {

    private static final int TIMEOUT_MILLISECONDS = 10000;

    private final Activity activity;
    private String message = "";

    public MessageUtility(Activity activity) {
        this.activity = activity;
    }

    /**
     * Fetches address?app=&lt;path&gt; on a worker thread and shows the trimmed answer in an alert.
     * An empty answer or any failure shows nothing.
     */
    public void getMessage(final String path) {
        // Trimmed, so a resource holding only spaces also turns the fetch off.
        final String serviceUrl = activity.getString(R.string.messageServiceUrl).trim();
        if (serviceUrl.isEmpty()) {
            return;
        }
        new LongWaitingThread(new OnRunListener() {
            @Override
            public void OnRun() {
                // Set on the worker thread. OnFinished reads it on the main thread only after this
                // has returned.
                message = fetch(serviceUrl, path);
            }
        }, new OnFinishedListener() {
            @Override
            public void OnFinished() {
                // Nothing is shown once the activity is finishing, since an alert needs a live
                // window.
                if (message != null && !message.isEmpty() && !activity.isFinishing()) {
                    new ApplicationUtility(activity).showAlertDialog(message);
                }
            }
        }).start();
    }

    private String fetch(String serviceUrl, String path) {
        HttpURLConnection connection = null;
        try {
            // A null path is sent as empty. The value is form-encoded, so "my list" becomes
            // "my+list".
            String address = serviceUrl + "?app=" + URLEncoder.encode(path == null ? "" : path, "UTF-8");
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MILLISECONDS);
            connection.setReadTimeout(TIMEOUT_MILLISECONDS);
            // Any status other than 200 shows nothing.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int length;
                // The bytes are gathered first and decoded once at the end, so a UTF-8 character
                // split across two reads still decodes.
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // No message when the service cannot be reached.
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
