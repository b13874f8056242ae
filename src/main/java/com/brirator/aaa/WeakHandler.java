/*
 * Handler that runs on the given Looper and passes each non-null message to a listener it holds
 * only through a weak reference.
 */
package com.brirator.aaa;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 弱引用的Handler
 */
public class WeakHandler extends Handler {

    public interface MessageListener {
        void onMessage(Message msg);
    }

    private final WeakReference<MessageListener> listener;

    public WeakHandler(Looper looper, MessageListener listener) {
        super(looper);
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        // Once the listener has been garbage-collected, get returns null and the message is
        // dropped without notice.
        MessageListener mListener = this.listener.get();
        if (mListener != null && msg != null) {
            mListener.onMessage(msg);
        }
    }
}
