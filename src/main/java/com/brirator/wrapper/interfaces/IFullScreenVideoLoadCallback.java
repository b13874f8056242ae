/*
 * Reports a full-screen video ad's load failure as code and message.
 */
package com.brirator.wrapper.interfaces;

/**
 * 全屏视频广告加载回调
 */
public interface IFullScreenVideoLoadCallback {

    void onFailed(int code, String message);
}
