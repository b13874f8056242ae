// Stand-in for the ad SDK wrapper's interstitial loader: it answers "no ad" on the main thread.
package com.brirator.aaa;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.brirator.wrapper.interfaces.IInterstitialAdLoadCallback;
import com.rentetro.wpn.sdk.QAdLoader;

public class InterstitialAdLoader {

    public void load(Activity activity, String pid, int width, int height, IInterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onFailed(QAdLoader.NO_AD, "no ad"));
    }
}
