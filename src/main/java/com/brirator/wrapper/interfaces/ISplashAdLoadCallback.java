/*
 * Receives either the loaded splash controller or a failure code and message.
 */
package com.brirator.wrapper.interfaces;

/**
 * 开屏广告加载回调
 */
public interface ISplashAdLoadCallback {

    void onLoaded(ISplashAdController controller);

    void onFailed(int code, String message);
}
