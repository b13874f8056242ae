// Stand-in for the ad SDK wrapper's full-screen video loader: it answers "no ad" on the main thread.
package com.brirator.aaa;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.brirator.wrapper.interfaces.IFullScreenVideoLoadCallback;
import com.rentetro.wpn.sdk.QAdLoader;

public class FullScreenVideoAdLoader {

    public void load(Activity activity, String pid, IFullScreenVideoLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onFailed(QAdLoader.NO_AD, "no ad"));
    }
}
