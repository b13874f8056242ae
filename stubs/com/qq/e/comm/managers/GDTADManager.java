// Stand-in for the GDT (优量汇) ad SDK's manager: it initialises; its ads (SplashAD, NativeExpressAD) all answer "no ad".
package com.qq.e.comm.managers;

import android.content.Context;

public class GDTADManager {
    private static final GDTADManager INSTANCE = new GDTADManager();

    public static GDTADManager getInstance() {
        return INSTANCE;
    }

    public boolean initWith(Context context, String appId) {
        // Always succeeds; appId is not checked.
        return true;
    }
}
