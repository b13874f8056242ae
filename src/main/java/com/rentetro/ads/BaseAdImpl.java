/*
 * Default IAdImpl that stores its listener and data provider and answers commands in onCmd. Flag
 * bits set here are read through hasFlag; AdContainer uses them to decide click handling.
 * Subclasses hook into setup and cleanup through onSecondaryCmd and onCmdCleanup.
 */
package com.rentetro.ads;

import android.content.Context;
import android.view.MotionEvent;

public abstract class BaseAdImpl implements IAdImpl {
    /** 广告回调 */
    public AdEventListener adListener = null;
    /** 广告数据回调 */
    public AdDataProvider adCallback = null;
    public Context context = null;
    public long flags = 0;

    @Override
    public boolean onInit(AdEventListener listener, AdDataProvider callback) {
        this.adListener = listener;
        this.adCallback = callback;
        // Reports success only when both the listener and the provider are non-null, but stores
        // them either way.
        return listener != null && callback != null;
    }

    @Override
    public long onCmd(int cmd, Object... data) {
        AdLogger.debug("BaseAdImpl", "onCmd " + cmd + " " + data);
        switch (cmd) {
            case 5003:
                if (data != null && data.length > 0 && data[0] instanceof ClickInfo) {
                    ClickInfo info = (ClickInfo) data[0];
                    break;
                }
                break;
            case 5001:
                if (data != null && data.length > 0 && data[0] instanceof Context) {
                    context = (Context) data[0];
                    // Size is taken only when both values are Integers; otherwise viewWidth and
                    // viewHeight keep their old values.
                    if (data.length >= 3 && data[1] instanceof Integer && data[2] instanceof Integer) {
                        viewWidth = (int) data[1];
                        viewHeight = (int) data[2];
                    }
                    // 释放可能的资源
                    try {
                        // adListener is set by onInit; if it is missing, the exception is caught
                        // below and reported through notifyError(-1, "dcv").
                        adListener.getAdClickRtInfoSender().releaseRtInfo();
                        onSecondaryCmd();
                    } catch (Throwable e) {
                        e.printStackTrace();
                        notifyError(-1, "dcv");
                    }
                    return 0L;
                }
                break;
            case 5004:
                if (data != null && data.length > 0 && data[0] instanceof String) {
                    String message = (String) data[0];
                }
                onCmdCleanup();
                break;
            case 5005:
                onCmdCleanup();
                break;
            case 5013:
                // 0x200 equals 512, the flag AdContainer checks to ignore container clicks.
                flags |= 0x200L;
                break;
            case 5006:
                if (data != null && data.length >= 3 && data[0] instanceof MotionEvent
                        && data[1] instanceof Integer && data[2] instanceof Integer) {
                        MotionEvent me = (MotionEvent) data[0];
                        int w=(int) data[1];
                        int h=(int) data[2];
                        break;
                }
                break;
            default:
                break;
        }
        return 0L;
    }

    public void notifyError(int code, String message) {
        // Errors are dropped when no listener was set.
        if (adListener != null) {
            adListener.notifyError(code, message);
        }
    }

    @Override
    public boolean hasFlag(long flag) {
        // True if any bit of the mask is set.
        return (flags & flag) != 0;
    }

    public int viewWidth;
    public int viewHeight;

    /**
     * Empty hook that subclasses override to release resources on commands 5004 and 5005.
     */
    public void onCmdCleanup() {
    }

    /** 资源释放时，调用 */
    public void onSecondaryCmd() {

    }
}
