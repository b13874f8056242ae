/*
 * Main-looper handler for RetryClickListener. Any message reopens the listener's url and title in
 * the activity after a further 50 ms delay, and the message content is ignored.
 */
package com.dalvorio.seekbooks;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class DelayedRetryHandler extends Handler {
    final RetryClickListener outer;

    DelayedRetryHandler(final RetryClickListener outer, Looper mainLooper) {
        super(mainLooper);
        this.outer = outer;
    }

    @Override
    public void handleMessage(Message msg) {
        outer.activity.openUrlDelayed(outer.url, outer.title, 50);

    }

}
