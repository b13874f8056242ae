/*
 * Writes the SDK's debug-level log lines, under the tag dranemex unless another tag is given.
 */
package com.dranemex.core.internal;

import android.util.Log;

/**
 * The SDK's debug log.
 */
public class Logger {
    public static final String TAG = "dranemex";

    public static void log(String message) {
        log(TAG, message);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
