/*
 * Carries a single int code in the public field event, set once by the constructor.
 */
package com.dalvorio.discuss.source.event;

/**
 * Posted (sticky) to EventBus when the stored book sources change; event 0 makes
 * SourceManagerLayout reload its list.
 */
public class MessageEvent {
    public int event;

    public MessageEvent(int event) {
        this.event = event;
    }
}
