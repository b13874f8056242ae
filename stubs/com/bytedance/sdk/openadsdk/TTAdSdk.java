// Stand-in for the Pangle (穿山甲) ad SDK entry: it initialises and hands out an ad manager whose ad requests all answer "no ad".
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdSdk {
    private static TTAdManager manager;

    public static synchronized void init(Context context, TTAdConfig config) {
        // The context and config are ignored; only a manager is created, once.
        if (manager == null) manager = new TTAdManager();
    }

    public static synchronized TTAdManager getAdManager() {
        if (manager == null) throw new IllegalStateException("TTAdSdk is not initialised");
        return manager;
    }
}
