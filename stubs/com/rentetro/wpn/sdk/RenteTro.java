// Stand-in for the RenteTro ad SDK entry behind LySdk: it initialises and hands out an ad manager whose ad requests all answer "no ad".
package com.rentetro.wpn.sdk;

import android.content.Context;

public final class RenteTro {
    private static final QAdManager MANAGER = new QAdManager();

    /**
     * Does nothing with the context or the config.
     */
    public static void init(Context context, QAdConfig adConfig) {
    }

    public static QAdManager getAdManager() {
        return MANAGER;
    }
}
