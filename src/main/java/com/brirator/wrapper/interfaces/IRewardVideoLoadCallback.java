/*
 * Reports a reward video ad's load failure as code and message.
 */
package com.brirator.wrapper.interfaces;

/**
 * 激励视频广告加载回调
 */
public interface IRewardVideoLoadCallback {

    void onFailed(int code, String message);
}
