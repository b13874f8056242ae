// Stand-in for the ad SDK wrapper's plug-in loader: no plug-in is downloaded; the handler it returns takes LySdk's messages
// and ignores them, and it reports a successful init to LySdk once the loader thread's looper runs.
package com.brirator.aaa;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brirator.wrapper.sdk.LySdk;

public final class PluginLoader {

    /** Called on LySdk's loader thread after Looper.prepare(). */
    public static Handler load(Context context, PluginConfig config) {
        Handler handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // no plug-in: login, records and lifecycle messages have no one to serve them
            }
        };
        handler.post(LySdk::onSdkInitSuccess);
        return handler;
    }
}
