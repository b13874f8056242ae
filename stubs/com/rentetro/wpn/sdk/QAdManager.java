// Stand-in for the RenteTro ad SDK's ad manager.
package com.rentetro.wpn.sdk;

import android.content.Context;

public class QAdManager {

    public QAdLoader createAdLoader(Context context) {
        return new QAdLoader();
    }
}
