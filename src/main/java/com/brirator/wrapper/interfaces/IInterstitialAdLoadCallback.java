/*
 * Reports an interstitial ad's load failure as code and message.
 */
package com.brirator.wrapper.interfaces;

/**
 * 插屏广告加载回调
 */
public interface IInterstitialAdLoadCallback {

    void onFailed(int code, String message);
}
