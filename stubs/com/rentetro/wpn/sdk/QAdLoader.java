// Stand-in for the RenteTro ad SDK's loader: every splash request answers "no ad" on the main thread.
package com.rentetro.wpn.sdk;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public class QAdLoader {
    public static final int NO_AD = 40001;

    /**
     * Ignores the slot and always posts onError(NO_AD) to the main thread.
     */
    public void loadSplashAd(QAdSlot slot, final SplashAdListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onError(NO_AD, "no ad"));
    }

    public interface SplashAdListener {
        void activateContainer(ViewGroup container, boolean active);

        void onError(int code, String message);

        void onSplashAdLoad(QSplashAd ad);
    }
}
