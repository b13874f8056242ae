/*
 * A loaded banner ad; show displays it and reports to the callback.
 */
package com.brirator.wrapper.interfaces;

/**
 * 已加载的横幅广告
 */
public interface IBannerAdController {

    void show(IBannerAdCallback callback);
}
