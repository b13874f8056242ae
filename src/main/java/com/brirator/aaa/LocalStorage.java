/*
 * Keeps string pairs in a private SharedPreferences file, fetching the application from
 * LySdk.sStrategy on every call.
 */
package com.brirator.aaa;

import android.content.Context;
import android.content.SharedPreferences;

import com.brirator.wrapper.sdk.LySdk;

/**
 * LySdk.setItem/getItem 的本地存储区，存在应用的 preferences 中
 */
public final class LocalStorage {
    public static final String PREF_NAME = "ly_sdk_storage";

    private static SharedPreferences prefs() {
        return LySdk.sStrategy.getApplication().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getItem(String key) {
        // Null when the key was never set.
        return prefs().getString(key, null);
    }

    public static void setItem(String key, String value) {
        // apply updates memory at once and writes the file in the background; a null value removes
        // the key.
        prefs().edit().putString(key, value).apply();
    }
}
