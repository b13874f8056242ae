/*
 * Callback told when a shown banner ad appears and when it is clicked.
 */
package com.brirator.wrapper.interfaces;

/**
 * 横幅广告展示回调
 */
public interface IBannerAdCallback {

    void onAdShow();

    void onAdClick();
}
