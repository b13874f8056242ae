/*
 * Kinds of SDK events: the init result and login.
 */
package com.brirator.wrapper.interfaces;

/**
 * SDK 发给 {@link ILyEventListener} 的事件
 */
public enum LySdkEvent {
    EVENT_INIT_RESULT,
    EVENT_LOGIN
}
