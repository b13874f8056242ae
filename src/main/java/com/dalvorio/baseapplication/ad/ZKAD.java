/*
 * Wraps the LySdk static API for SDK start-up, banner and splash ads, and event reporting. init
 * registers an event listener. When the init-result event arrives, that listener sets the static
 * state flag and notifies an optional ZKADListener. Both ad loaders hand the caller's activity and
 * container to the SDK and show the ad at once through the controller they get back. Every post
 * method forwards a key to LySdk.sendLog, writes a local log line and returns true whatever
 * happens.
 */
package com.dalvorio.baseapplication.ad;

import android.app.Activity;
import android.view.ViewGroup;

import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.wwtools.tools.LogTools;
import com.brirator.wrapper.ad.LySplashAdBuilder;
import com.brirator.wrapper.interfaces.IBannerAdCallback;
import com.brirator.wrapper.interfaces.IBannerAdController;
import com.brirator.wrapper.interfaces.IBannerAdLoadCallback;
import com.brirator.wrapper.interfaces.ILyEventListener;
import com.brirator.wrapper.interfaces.ISplashAdCallback;
import com.brirator.wrapper.interfaces.ISplashAdController;
import com.brirator.wrapper.interfaces.ISplashAdLoadCallback;
import com.brirator.wrapper.interfaces.LySdkEvent;
import com.brirator.wrapper.sdk.LySdk;

public class ZKAD {

    /**
     * Set to true by init's listener when the init-result event arrives; nothing in this class
     * resets it to false.
     */
    private static boolean state;

    public static void init(final Activity activity, final ZKADListener zkadListener) {
        LySdk.init(activity, new ILyEventListener() {
            @Override
            public void onReceiveEvent(LySdkEvent event, String message, boolean mandatory, String param) {
                // Only EVENT_INIT_RESULT is handled; every other event, and the message, mandatory
                // and param arguments, are ignored.
                switch (event) {
                    case EVENT_INIT_RESULT:
                        DensityUtil.log("掌酷sdk初始化完成");
                        state = true;
                        // A null listener is allowed: state is still set, but nobody is notified.
                        if (zkadListener != null) {
                            zkadListener.onSuccess();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public static void loadZKadBanner(final Activity activity, final ViewGroup layout) {
        // Width and height are only logged; before the container has been laid out, Android
        // reports both as 0.
        LogTools.showLog("掌酷广告","banner宽："+layout.getWidth());
        LogTools.showLog("掌酷广告","banner高："+layout.getHeight());
        // Load and show are chained, and a failure is only logged, so the caller gets no success
        // or failure signal from a banner.
        LySdk.loadBannerAd(activity, layout, "49554", new IBannerAdLoadCallback() {
            @Override
            public void onLoaded(IBannerAdController iBannerAdController) {
                //显示banner广告
                iBannerAdController.show(new IBannerAdCallback() {
                    @Override
                    public void onAdShow() {
                        LogTools.showLog("掌酷广告","banner广告展示");
                    }

                    @Override
                    public void onAdClick() {
                        LogTools.showLog("掌酷广告","banner广告点击");
                    }
                });
            }

            @Override
            public void onFailed(int i, String s) {
                LogTools.showLog("掌酷广告","banner加载失败：i=" + i + " s=" + s);
            }
        });
    }

    public static void loadZKadSplash(final Activity activity, final ViewGroup layout, final ISplashAdCallback iSplashAdCallback, final ZKADListener zkadListener) {
        LySdk.loadSplashAd(activity, new LySplashAdBuilder(layout, "49445"), new ISplashAdLoadCallback() {
            @Override
            public void onLoaded(ISplashAdController iSplashAdController) {
                // Show events from the displayed splash go to the caller's iSplashAdCallback, not
                // to zkadListener.
                iSplashAdController.show(iSplashAdCallback);
            }

            @Override
            public void onFailed(int i, String s) {
                // Only the failure path reaches zkadListener; its onSuccess is never called from
                // this method.
                if (zkadListener != null) {
                    zkadListener.onFail(i,s);
                }
            }
        });
    }

    /**
     * Always returns true; BaseMainApplication stores this result as its flag that the cold-boot
     * event has been reported.
     */
    public static boolean post(String key, String logger, String originLogger) {
        LySdk.sendLog(key,logger,originLogger);
        LogTools.H("掌酷上报：" + key);
        return true;
    }

    public static boolean postMainPage(int position) {
        // Also the fallback: a position outside 0 to 3, for example 7, matches no case and reports
        // "bookcase_into", the same as position 0.
        String key = "bookcase_into";
        switch (position) {
            case 0:
                key = "bookcase_into";
                break;
            case 1:
                key = "bookstore_into";
                break;
            case 2:
                key = "bbs_into";
                break;
            case 3:
                key = "mine_into";
                break;
        }
        // An empty second argument is sent, and the third is the current epoch time in
        // milliseconds as a string.
        LySdk.sendLog(key,"",System.currentTimeMillis() + "");
        LogTools.H("掌酷上报：" + key);
        return true;
    }

    /**
     * Same report as postMainPage, but with the caller's key used as given.
     */
    public static boolean post(String key) {
        LySdk.sendLog(key,"",System.currentTimeMillis() + "");
        LogTools.H("掌酷上报：" + key);
        return true;
    }


    /**
     * Receives the init result from init and splash load failures from loadZKadSplash.
     */
    public interface ZKADListener {

        void onSuccess();

        void onFail(int code, String message);

    }

}
