package com.brirator.wrapper.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.FrameLayout;

import com.brirator.wrapper.ad.LySplashAdBuilder;
import com.brirator.wrapper.interfaces.ISplashAdController;
import com.brirator.wrapper.interfaces.ISplashAdLoadCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LySdkTest {
    @Test
    public void splashWithNoAdEndsInFailure() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        final String[] result = {"none"};
        LySdk.loadSplashAd(activity, new LySplashAdBuilder(root, "49445"), new ISplashAdLoadCallback() {
            @Override
            public void onLoaded(ISplashAdController controller) {
                result[0] = "loaded";
            }

            @Override
            public void onFailed(int code, String message) {
                result[0] = code + " " + message;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("40001 no ad", result[0]);
    }
}
