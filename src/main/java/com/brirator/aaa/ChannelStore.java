/*
 * Writes a channel string under the key "channel" in a private shared-preferences file; apply()
 * saves it in the background.
 */
package com.brirator.aaa;

import android.content.Context;

/**
 * 保存广告 SDK 使用的渠道号
 */
public final class ChannelStore {
    public static final String PREF_NAME = "ly_sdk_channel";
    public static final String KEY = "channel";

    public static void save(Context context, String channel) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY, channel).apply();
    }
}
