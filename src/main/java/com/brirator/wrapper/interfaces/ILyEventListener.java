/*
 * Receives each SDK event with its data, success flag and message.
 */
package com.brirator.wrapper.interfaces;

/**
 * 平台事件回调
 */
public interface ILyEventListener {

    void onReceiveEvent(LySdkEvent event, String data, boolean success, String msg);
}
