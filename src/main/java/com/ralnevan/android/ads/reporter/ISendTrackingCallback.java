package com.ralnevan.android.ads.reporter;

import java.util.HashMap;

/**
 * Told the result of one tracking request.
 */
public interface ISendTrackingCallback {
    /**
     * @param successful whether the server answered 2xx.
     * @param data what came back: the response code, or the exception's message; never null.
     */
    public void onComplete(boolean successful, HashMap<String, Object> data);
}
