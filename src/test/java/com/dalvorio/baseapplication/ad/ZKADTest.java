/*
 * Drives the splash-ad loader on a bare activity with a FrameLayout as its content. It checks that
 * when no ad is available, the listener's onFail receives the code and message and onSuccess is
 * never called. The listener writes into a one-element array because an anonymous class can only
 * capture effectively final locals, and the array lets it hand its result back.
 */
package com.dalvorio.baseapplication.ad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZKADTest {
    @Test
    public void splashWithNoAdReachesTheFailureListener() {
        // setupActivity takes the activity through resume, so the root set as content view is
        // attached to a window when the loader gets it.
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        final String[] result = {"none"};
        // the splash screen's own call: LySdk asks the (stand-in) ad SDK, which has no ad
        ZKAD.loadZKadSplash(activity, root, null, new ZKAD.ZKADListener() {
            @Override
            public void onSuccess() {
                result[0] = "success";
            }

            @Override
            public void onFail(int code, String message) {
                result[0] = code + " " + message;
            }
        });
        // Runs everything queued on the main looper, so a callback delivered there has arrived
        // before the assertion. Without it, result[0] could still read "none".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("40001 no ad", result[0]);
    }
}
