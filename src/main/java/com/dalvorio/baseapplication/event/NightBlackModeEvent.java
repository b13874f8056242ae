/*
 * Read-only flag event. The constructor always overwrites the default true with its argument.
 */
package com.dalvorio.baseapplication.event;

public class NightBlackModeEvent {

    private boolean night = true;      //当前是否为夜间黑色模式

    public NightBlackModeEvent(boolean night) {
        this.night = night;
    }

    public boolean isNight() {
        return night;
    }
}
