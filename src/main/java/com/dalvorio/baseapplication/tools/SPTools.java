/*
 * Reads and writes strings, longs and booleans in one private preferences file, "config", using
 * the app context when the caller passes null. Every key shares that file, so a value written as
 * one type must be read back with the getter for that type, or SharedPreferences throws
 * ClassCastException.
 */
package com.dalvorio.baseapplication.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalvorio.baseapplication.DensityUtil;

/**
 * 本地配置（SharedPreferences）的读写
 */
public class SPTools {
    private static final String NAME = "config";

    /** Before the privacy consent the account code holds no context yet: the app's own one serves. */
    private static SharedPreferences sp(Context context) {
        if (context == null) context = DensityUtil.getContext();
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getInformain(String key, String defValue, Context context) {
        return sp(context).getString(key, defValue);
    }

    public static void setInformain(String key, String value, Context context) {
        // apply() changes the in-memory values at once and writes to disk in the background, so a
        // read straight after sees the new value.
        sp(context).edit().putString(key, value).apply();
    }

    public static long getLongInformain(String key, long defValue, Context context) {
        return sp(context).getLong(key, defValue);
    }

    public static void setInformain(String key, long value, Context context) {
        sp(context).edit().putLong(key, value).apply();
    }

    public static boolean getBooleanInformain(String key, boolean defValue, Context context) {
        return sp(context).getBoolean(key, defValue);
    }

    public static void setBooleaninformain(String key, boolean value, Context context) {
        sp(context).edit().putBoolean(key, value).apply();
    }
}
