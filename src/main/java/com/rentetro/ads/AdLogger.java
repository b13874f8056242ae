/*
 * Static logging for the ad SDK: debug and info lines depend on the enabled switch, while warnings
 * and errors are always written.
 */
package com.rentetro.ads;

import android.util.Log;

/**
 * The ad SDK's log; debug and info lines are written only while enabled (the SDK's debug setting).
 */
public class AdLogger {
    /**
     * Volatile, so a change made on one thread takes effect on the logging threads.
     */
    public static volatile boolean enabled;

    public static void d(String tag, String msg) {
        if (enabled) Log.d(tag, msg);
    }

    public static void debug(String tag, String msg) {
        // debug and warn are plain aliases of d and w.
        d(tag, msg);
    }

    public static void info(String tag, String msg) {
        if (enabled) Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String tag, String msg) {
        w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
