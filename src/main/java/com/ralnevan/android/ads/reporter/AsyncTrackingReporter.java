/*
 * Sends one tracking POST per call on its own thread and reports the result through
 * ISendTrackingCallback. Subclasses supply only tag(), which names both the thread and the
 * reporter. A non-2xx answer and an IOException both count as failure, but they leave different
 * keys in the result map.
 */
package com.ralnevan.android.ads.reporter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Base of the tracking reporters: sends a tracking URL off the caller's thread.
 */
public abstract class AsyncTrackingReporter {

    /**
     * @return the name this reporter logs under.
     */
    protected abstract String tag();

    /**
     * POSTs to the URL on a new thread, then calls back there with whether the server answered
     * 2xx and with the response code, or the message of the exception that stopped the request.
     */
    protected void sendTracking(final String url, final ISendTrackingCallback callback) {
        // Each call starts a fresh thread named after tag(), for example "Test tracking", so the
        // caller never blocks on the network.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> data = new HashMap<String, Object>();
                boolean successful = false;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    // Opening and closing the output stream at once sends a POST with an empty
                    // body before the response code is read.
                    connection.getOutputStream().close();
                    int responseCode = connection.getResponseCode();
                    connection.disconnect();
                    data.put("responseCode", responseCode);
                    // Integer division keeps only the hundreds digit, so 204 gives 2 and counts as
                    // success, while 301 gives 3 and does not.
                    successful = responseCode / 100 == 2;
                } catch (IOException e) {
                    // String.valueOf turns a null message into the text "null", so the map never
                    // holds a null value.
                    data.put("exception", String.valueOf(e.getMessage()));
                }
                // Reached on both paths, so the callback runs exactly once, on this worker thread.
                callback.onComplete(successful, data);
            }
        }, tag() + " tracking").start();
    }
}
