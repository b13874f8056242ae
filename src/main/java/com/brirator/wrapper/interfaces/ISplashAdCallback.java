/*
 * Callback for a splash ad's show, click, skip, timeout and load failure.
 */
package com.brirator.wrapper.interfaces;

/**
 * 开屏广告展示回调
 */
public interface ISplashAdCallback {

    void onAdShow();

    void onAdClick();

    void onAdSkip();

    void onAdTimeOver();

    void onLoadFail(int code, String message);
}
