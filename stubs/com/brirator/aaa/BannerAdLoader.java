// Stand-in for the ad SDK wrapper's banner loader: it answers "no ad" on the main thread.
package com.brirator.aaa;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.brirator.wrapper.interfaces.IBannerAdLoadCallback;
import com.rentetro.wpn.sdk.QAdLoader;

public class BannerAdLoader {

    public void load(Activity activity, ViewGroup block, String pid, IBannerAdLoadCallback callback, int gravity) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onFailed(QAdLoader.NO_AD, "no ad"));
    }
}
