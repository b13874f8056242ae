/*
 * An EventDispatcher.Listener for places where event and parameter callbacks need no handling.
 */
package com.brirator.aaa;

/**
 * 空实现的Listener，全部方法不做任何处理
 */
public class NoOpListener implements EventDispatcher.Listener {
    @Override
    public void onEvent(String string, String content) {

    }

    @Override
    public void onParam(String param, String content) {

    }

}
