// Stand-in for the ad SDK's event reporter: events go to the log, not to an ad server.
package com.brirator.aaa;

import android.util.Log;

public final class EventReporter {
    /** Reporting is off: there is no report server. */
    public static volatile boolean enabled;

    public static void report(int type, String value) {
        Log.d("EventReporter", type + " " + value);
    }
}
