/*
 * Request task that moves a response onto the main thread before handing it to the owner's result
 * callback.
 */
package com.rentetro.ads;

import android.os.Handler;
import android.os.Looper;

public class MainThreadTaskRunner extends RequestTask {
    public final RequestOwner owner;

    public MainThreadTaskRunner(RequestOwner owner, TaskParams.Request url, TaskParams.Item itemTask, AdDataProvider adData, boolean requireJs) {
        super(url, itemTask, adData, requireJs);
        this.owner = owner;
    }

    @Override
    public void onResponse(String content, long requestTime) {
        // The callback is read when the response arrives; if it is null then, the response is
        // dropped.
        ResultCallback callback = this.owner.callback;
        if (callback != null) {
            // 切换主线程
            Handler h = new Handler(Looper.getMainLooper());
            // The dispatcher also gets the handler and the request time along with the content.
            h.post(new ResultDispatcher(callback, content, h, requestTime));
        }
    }
}
