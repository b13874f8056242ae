// Stand-in for the ad SDK wrapper's show/click tracker (nothing is sent to an ad server).
package com.brirator.aaa;

public final class AdTrackingHelper {

    /** Returns the id of the tracking that {@link #stop} ends. */
    public static String start(String adId, String type) {
        return type + ":" + adId + ":" + System.currentTimeMillis();
    }

    public static void stop(String trackId) {
    }
}
