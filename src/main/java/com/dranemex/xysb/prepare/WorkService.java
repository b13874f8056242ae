package com.dranemex.xysb.prepare;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

import java.lang.reflect.Method;

/**
 * Forwards each lifecycle call to a ServiceDelegate by reflection. Where the delegate gives no
 * usable result, the superclass behavior applies.
 */
public class WorkService extends Service {
    public Object delegate;

    /**
     * Looks up a public method by the exact types from getParamTypes. Any failure, including a
     * missing method, is printed and yields null, so callers treat null as "no result".
     */
    public static Object invokeMethod2(Object scrObj, String methodName, Object... args) {
        try {
            Class[] classType = getParamTypes(args);
            // Reached only when null is passed explicitly. A call with no extra arguments passes
            // an empty array.
            if (classType == null) {
                Method sMethod = scrObj.getClass().getMethod(methodName);
                sMethod.setAccessible(true);//強制訪問
                return sMethod.invoke(scrObj);
            }
            Method sMethod = scrObj.getClass().getMethod(methodName, classType);
            sMethod.setAccessible(true);//強制訪問
            return sMethod.invoke(scrObj, args);
        } catch (Throwable e) {
            String errorMessage = "invokeMethod() catch " + e.getMessage();
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Boxed numbers map to primitives, so onStartCommand(intent, 1, 3) finds
     * onStartCommand(Intent, int, int); with Integer types getMethod would fail. Any Activity
     * subclass maps to Activity. Other arguments match only by their exact runtime class. A null
     * element throws in getClass, which invokeMethod2 catches.
     */
    public static Class<?>[] getParamTypes(Object... args) {
        if (args == null)
            return null;

        Class<?>[] paramTypes = new Class<?>[args.length];
        int index = 0;
        for (Object arg : args) {
            // 查看是不是基本類型
            if (arg instanceof Boolean) {
                paramTypes[index] = boolean.class;
            } else if (arg instanceof Integer) {
                paramTypes[index] = int.class;
            } else if (arg instanceof Long) {
                paramTypes[index] = long.class;
            } else if (arg instanceof Float) {
                paramTypes[index] = float.class;
            } else if (arg instanceof Double) {
                paramTypes[index] = double.class;
            } else if (arg instanceof Short) {
                paramTypes[index] = short.class;
            } else if (arg instanceof Activity) {
                paramTypes[index] = Activity.class;
            } else {
                paramTypes[index] = arg.getClass();
            }
            index++;
        }
        return paramTypes;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (delegate != null) {
            Object result = invokeMethod2(delegate, "onBind", intent);
            if (result != null && result instanceof IBinder)
                return (IBinder) result;
        }
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (delegate != null) {
            invokeMethod2(delegate, "onConfigurationChanged", newConfig);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before forwarding onCreate, since every other callback skips while delegate is
        // null.
        delegate = new ServiceDelegate(this);
        invokeMethod2(delegate, "onCreate");
    }

    @Override
    public void onDestroy() {
        if (delegate != null) {
            invokeMethod2(delegate, "onDestroy");
            // Cleared so callbacks arriving after destruction are not forwarded.
            delegate = null;
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        if (delegate != null) {
            invokeMethod2(delegate, "onLowMemory");
        }
        super.onLowMemory();
    }

    @Override
    public void onRebind(Intent intent) {
        if (delegate != null) {
            invokeMethod2(delegate, "onRebind", intent);
        }
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (delegate != null) {
            // A null intent, which a restarted sticky service can receive, makes the lookup throw.
            // The call then falls back to super's value.
            Object result = invokeMethod2(delegate, "onStartCommand", intent, flags, startId);
            if (result instanceof Integer)
                return (Integer) result;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (delegate != null) {
            invokeMethod2(delegate, "onTaskRemoved", rootIntent);
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onTrimMemory(int level) {
        if (delegate != null) {
            invokeMethod2(delegate, "onTrimMemory", level);
        }
        super.onTrimMemory(level);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (delegate != null) {
            Object result = invokeMethod2(delegate, "onUnbind", intent);
            if (result instanceof Boolean)
                return (Boolean) result;
        }
        return super.onUnbind(intent);
    }
}
