package com.dranemex.xysb.prepare;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.dranemex.core.internal.Logger;

/**
 * Turns each lifecycle call into a Message handled later on the main looper, so return values
 * never depend on that handling. Methods must stay public with these parameter types, because
 * WorkService finds them with getMethod.
 */
public class ServiceDelegate {

    public static final String TAG = "WkSvr";

    public static final int MSG_INIT = 0;
    public static final int MSG_CREATE = 1;
    public static final int MSG_START_COMMAND = 2;
    public static final int MSG_BIND = 3;
    public static final int MSG_REBIND = 4;
    public static final int MSG_UNBIND = 5;
    public static final int MSG_LOW_MEMORY = 6;
    public static final int MSG_TRIM_MEMORY = 7;
    public static final int MSG_CONFIG_CHANGED = 8;
    public static final int MSG_TASK_REMOVED = 9;
    public static final int MSG_DESTROY = 10;

    public Handler handler;
    public Context context;

    /**
     * MSG_INIT is queued here, before onCreate queues MSG_CREATE, so INIT is handled first. With a
     * null context no handler exists, and every callback only logs and returns its default.
     */
    public ServiceDelegate(Context context) {
        setUp(context);
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(MSG_INIT, context));
        }
    }

    private void setUp(Context context) {
        if (context == null)
            return;

        this.context = context;
        handler = createHandler(context);
        Logger.log(TAG, "init()");
    }

    public Handler createHandler(Context c) {
        // Throwables from handleMessageCode are swallowed, so one failing message does not stop
        // the main looper.
        return new Handler(c.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    handleMessageCode(msg);
                } catch (Throwable tr) {
                }
            }
        };
    }

    public void handleMessageCode(Message msg) {
        int what = msg.what;
    }

    @JavascriptInterface
    public IBinder onBind(Intent intent) {
        Logger.log(TAG, "onBind()");
        if (handler != null) {
            Message m = handler.obtainMessage(MSG_BIND, intent);
            handler.sendMessage(m);
        }
        return null;
    }

    @JavascriptInterface
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.log(TAG, "onConfigurationChanged()");
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(MSG_CONFIG_CHANGED, newConfig));
        }
    }

    @JavascriptInterface
    public void onCreate() {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(MSG_CREATE));
        }
        Logger.log(TAG, "onCreate()");
    }

    @JavascriptInterface
    public void onDestroy() {
        Logger.log(TAG, "onDestroy()");
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(MSG_DESTROY));
        }
    }

    @JavascriptInterface
    public void onLowMemory() {
        Logger.log(TAG, "onLowMemory()");
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(MSG_LOW_MEMORY));
        }
    }

    @JavascriptInterface
    public void onRebind(Intent intent) {
        Logger.log(TAG, "onRebind()");
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(MSG_REBIND, intent));
        }
    }

    @JavascriptInterface
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log(TAG, "onStartCommand()");
        if (handler != null) {
            // flags go in arg1, startId in arg2 and the intent in obj.
            Message msg = handler.obtainMessage(MSG_START_COMMAND, flags, startId, intent);
            handler.sendMessage(msg);
            // START_STICKY asks the system to recreate the service after it is killed. Without a
            // handler 0 is returned, and WorkService passes it on.
            return Service.START_STICKY;
        }
        return 0;
    }

    @JavascriptInterface
    public void onTaskRemoved(Intent rootIntent) {
        Logger.log(TAG, "onTaskRemoved()");
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(MSG_TASK_REMOVED, rootIntent));
        }
    }

    @JavascriptInterface
    public void onTrimMemory(int level) {
        Logger.log(TAG, "onTrimMemory()");
        if (handler != null) {
            // The level is boxed into obj, not arg1.
            handler.sendMessage(handler.obtainMessage(MSG_TRIM_MEMORY, level));
        }
    }

    @JavascriptInterface
    public boolean onUnbind(Intent intent) {
        Logger.log(TAG, "onUnbind()");
        if (handler != null) {
            Message m = handler.obtainMessage(MSG_UNBIND, intent);
            handler.sendMessage(m);
            // Returning true asks the system to call onRebind on later binds.
            return true;
        }
        return false;
    }

}
