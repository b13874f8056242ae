/*
 * Loads one native express ad into a given container and rewards ad clicks. createNativeAd hides
 * the container, checks the static canShowAd switch through showForumAd, checks the ad ID, and
 * then asks the SDK for a single ad. The listener attaches and renders the first returned view and
 * reveals the container. Clicks are throttled through the static addPointsTime, which every ad
 * created here shares, and a logged-in account triggers DiscussHelper.clickAdTask.
 */
package com.dalvorio.discuss;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalvorio.baseapplication.login.AccountData;
import com.dalvorio.baseapplication.DensityUtil;
import com.google.android.material.snackbar.Snackbar;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.List;

public class AD {
    public static String ShuDanAd;//书单
    public static String ShuPingAd;//书评
    public static String ZhongHeAd;

    /**
     * Global switch read by showForumAd; while it is false, which is its starting value,
     * createNativeAd leaves the container hidden and loads nothing.
     */
    public static boolean canShowAd = false;
    /**
     * Time in milliseconds of the last ad click, shared by all listeners; it is zero until the
     * first click, so the first click passes the cooldown.
     */
    private static long addPointsTime;
    /**
     * 创建广告
     * */
    public static void createNativeAd(final Activity act, final FrameLayout adLay, final View baseLay, final String adID) {
        // Hidden first so the slot stays collapsed when the gate, the ID check or the load fails;
        // only onADLoaded makes it visible.
        adLay.setVisibility(View.GONE);//默认隐藏
        if (!showForumAd())
            return;
        // Null IDs and IDs shorter than three characters load nothing.
        if (adID == null || adID.length() < 3)
            return;
        DensityUtil.log("load ad: "+adID);

        // Width is the screen width minus DensityUtil.dp(60.0F); the SDK picks the height through
        // AUTO_HEIGHT.
        ADSize size = new ADSize(DensityUtil.getScreenWidth()-DensityUtil.dp(60.0F), ADSize.AUTO_HEIGHT);
        NativeExpressAD adManager = new NativeExpressAD(act, size, adID, new NativeExpressAD.NativeExpressADListener() {

            @Override
            public void onNoAD(AdError error) {
                DensityUtil.log("*onNoAD: " + error.getErrorCode() + " " + error.getErrorMsg());
            }

            @Override
            public void onADLoaded(List<NativeExpressADView> adList) {
                DensityUtil.log("*onADLoaded "+adList.size());
                if (!DensityUtil.isNull(adList)) {
                    NativeExpressADView adView = adList.get(0);
                    DensityUtil.log("load ad:"+adView);
                    adLay.setVisibility(View.VISIBLE);
                    adLay.addView(adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    adView.render();
                }
            }

            @Override
            public void onRenderFail(NativeExpressADView adView) {
                DensityUtil.log("onRenderFail:"+adView);
            }
            @Override
            public void onRenderSuccess(NativeExpressADView adView) {
                DensityUtil.log("onRenderSuccess:"+adView);
            }

            @Override
            public void onADExposure(NativeExpressADView adView) {
            }
            @Override
            public void onADClicked(NativeExpressADView adView) {
                // The message and the reward task run only when more than DensityUtil.minute(1L)
                // has passed since the previous click.
                if ((System.currentTimeMillis()- addPointsTime)>DensityUtil.minute(1L)) {
                    if (AccountData.isLoaded()) {
                        Snackbar.make(baseLay, "点击广告获得100积分", Snackbar.LENGTH_LONG).show();
                        DiscussHelper.clickAdTask();
                    } else
                        Snackbar.make(baseLay, "登录后点击广告可获得100积分" , Snackbar.LENGTH_LONG).show();
                }
                // Set on every click, including clicks inside the cooldown, so repeated clicks
                // keep pushing the next rewarded click later.
                addPointsTime = System.currentTimeMillis();
            }
            @Override
            public void onADClosed(NativeExpressADView adView) {
            }
            @Override
            public void onADLeftApplication(NativeExpressADView adView) {
            }
            @Override
            public void onADOpenOverlay(NativeExpressADView adView) {
            }
            @Override
            public void onADCloseOverlay(NativeExpressADView adView) {
            }
        });
        // Requests one ad, which is why onADLoaded uses only adList.get(0).
        adManager.loadAD(1);
    }

    /**
     * 判断是否展示论坛广告
     * */
    public static boolean showForumAd() {
        if (!canShowAd)
            return false;

        return true;
    }


}
