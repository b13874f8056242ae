// Stand-in for the ad SDK wrapper's reward video loader: it answers "no ad" on the main thread.
package com.brirator.aaa;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.brirator.wrapper.interfaces.IRewardVideoLoadCallback;
import com.rentetro.wpn.sdk.QAdLoader;

public class RewardVideoAdLoader {

    public void load(Activity activity, String pid, IRewardVideoLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onFailed(QAdLoader.NO_AD, "no ad"));
    }
}
