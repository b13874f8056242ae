// Stand-in for the ad SDK wrapper's own splash screen (LySdk treats it as a caller; it shows no ad).
package com.brirator.wrapper.ui;

import android.app.Activity;

public class LySplashActivity extends Activity {
    /** Reason code passed to an abandoned splash ad. */
    public static int abandonReason;
}
