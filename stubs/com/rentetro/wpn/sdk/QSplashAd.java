// Stand-in for the RenteTro splash ad (the stand-in SDK never delivers one).
package com.rentetro.wpn.sdk;

import android.view.View;

public interface QSplashAd {
    View getSplashView();

    String getShowingAdId();

    void abandonAd(String reason);

    void setSplashInteractionListener(AdInteractionListener listener);

    interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }
}
