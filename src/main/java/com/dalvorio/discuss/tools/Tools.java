/*
 * Adds int get and set, and key removal, on the same private SharedPreferences file named config.
 */
package com.dalvorio.discuss.tools;

import android.content.Context;

import com.dalvorio.baseapplication.tools.SPTools;

/**
 * 社区的本地配置：与 SPTools 同一个配置文件，另有整数值和删除
 */
public class Tools extends SPTools {

    public static int getInformain(String key, int defValue, Context context) {
        // Reading a key that was stored with another type throws ClassCastException.
        return context.getSharedPreferences("config", Context.MODE_PRIVATE).getInt(key, defValue);
    }

    public static void setInformain(String key, int value, Context context) {
        // apply writes to disk in the background, but a read right after already sees the new
        // value in memory.
        context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static void remove(String key, Context context) {
        context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().remove(key).apply();
    }
}
