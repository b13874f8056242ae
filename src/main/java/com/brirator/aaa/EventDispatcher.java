package com.brirator.aaa;

/** Hands events and their parameters to a listener. */
public interface EventDispatcher {
    interface Listener {
        void onEvent(String event, String content);

        void onParam(String param, String content);
    }
}
