/*
 * Receives either the loaded banner controller or a failure code and message.
 */
package com.brirator.wrapper.interfaces;

/**
 * 横幅广告加载回调
 */
public interface IBannerAdLoadCallback {

    void onLoaded(IBannerAdController controller);

    void onFailed(int code, String message);
}
