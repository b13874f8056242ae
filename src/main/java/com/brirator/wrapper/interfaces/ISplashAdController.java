/*
 * Loaded splash ad whose show reports to the given callback.
 */
package com.brirator.wrapper.interfaces;

/**
 * 已加载的开屏广告，调用 show 后才展示
 */
public interface ISplashAdController {

    void show(ISplashAdCallback callback);
}
