// Stand-in for the Pangle ad SDK's ad loader: every splash request answers "no ad" (error 20001) on the main thread.
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;

public class TTAdNative {
    public static final int NO_AD = 20001;

    public void loadSplashAd(AdSlot slot, final SplashAdListener listener, int timeout) {
        // The slot and timeout are ignored: the real SDK calls onTimeout when no ad arrives in
        // time, but this one never does.
        new Handler(Looper.getMainLooper()).post(() -> listener.onError(NO_AD, "没有广告"));
    }

    public interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }
}
