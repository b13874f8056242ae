/*
 * Waits for two tasks to finish, then hands the callback one cover frame and its size. It uses
 * primaryFrame, or fallbackFrame when that is null.
 */
package com.rentetro.ads;

import android.graphics.Bitmap;

public class VideoFrameHelper {

    public boolean delivered = false;
    public boolean firstDone = false;
    public boolean secondDone = false;

    public Bitmap primaryFrame;
    public Bitmap fallbackFrame;
    public int[] frameSize = new int[2];
    public ResultCallback callback;

    /**
     * Returns the value it stores, so callers can set the flag inside an expression.
     */
    public static boolean setFirstDone(VideoFrameHelper helper, boolean done) {
        helper.firstDone = done;
        return done;
    }

    public static boolean setSecondDone(VideoFrameHelper helper, boolean done) {
        helper.secondDone = done;
        return done;
    }

    /**
     * Synchronized because the two tasks may finish on different threads. delivered makes the
     * callback fire at most once, and it is set even when callback is null.
     */
    public final synchronized void onTaskDone(boolean isFirst) {
        AdLogger.info("VideoFrameHelper", "[task type]: " + isFirst);
        if (isFirst) {
            firstDone = true;
        } else {
            this.secondDone = true;
        }
        
        if (firstDone && secondDone && !delivered) {
            delivered = true;
            if (callback != null) {
                AdLogger.info("VideoFrameHelper", "callback result");
                if (primaryFrame == null) {
                    primaryFrame = fallbackFrame;
                }
                // A size with any zero side is replaced by the chosen bitmap's size. If both
                // frames are null, the callback gets null and the zeros.
                if (frameSize[0] == 0 || frameSize[1] == 0) {
                    if (primaryFrame != null) {
                        frameSize[0] = primaryFrame.getWidth();
                        frameSize[1] = primaryFrame.getHeight();
                    }
                }
                callback.onResult(primaryFrame, frameSize);
            }
        }
    }

    public interface ResultCallback {
        void onResult(Bitmap coverImg, int[] imgSize);
    }
}
