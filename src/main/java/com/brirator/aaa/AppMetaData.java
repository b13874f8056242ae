/*
 * Looks up one entry of the app's manifest meta-data through the PackageManager and returns it as
 * text, so a caller gets the value or null and never sees an exception.
 */
package com.brirator.aaa;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 读取 AndroidManifest.xml 中 application 的 meta-data
 */
public final class AppMetaData {

    /**
     * @return 值的字符串形式；没有该项或读取失败时为 null
     */
    public static String getString(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle data = info.metaData;
            if (data == null || !data.containsKey(key)) return null;
            Object value = data.get(key);
            // String.valueOf turns a non-string entry into text, so an integer 5 stored in the
            // Bundle comes back as "5".
            return value == null ? null : String.valueOf(value);
        } catch (Exception e) {
            return null;
        }
    }
}
