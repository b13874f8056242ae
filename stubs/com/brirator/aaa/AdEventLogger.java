// Stand-in for the ad SDK wrapper's event logger: events go to the log, not to an ad server.
package com.brirator.aaa;

import android.util.Log;

public final class AdEventLogger {

    public static void log(String key, String value, String extra) {
        log(key, value, extra, true);
    }

    public static void log(String key, String value, String extra, boolean success) {
        Log.d("AdEventLogger", key + " " + value + " " + extra + " " + success);
    }
}
