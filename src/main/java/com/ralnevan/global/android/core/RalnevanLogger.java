/*
 * Static wrappers that cannot be instantiated and write info and warning messages straight to
 * android.util.Log under the caller's tag; RalnevanImpl logs lifecycle calls and failed account
 * requests through them.
 */
package com.ralnevan.global.android.core;

import android.util.Log;

/**
 * Logger of the platform part of the SDK, onto the Android log.
 */
public final class RalnevanLogger {

    private RalnevanLogger() {
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warnException(String tag, String message, Throwable tr) {
        Log.w(tag, message, tr);
    }
}
