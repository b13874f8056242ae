/*
 * Keeps device facts in static fields for the whole process. initScreenSize fills the screen
 * height in pixels, and initDeviceData fills the phone model and OS release. Until those run,
 * getDeviceHeight returns 0 and both strings are null.
 */
package com.dalvorio.baseapplication.tools;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * 设备信息：屏幕尺寸和机型，应用启动时初始化
 */
public class DeviceConfig {
    private static int deviceHeight;
    public static String deviceModel;
    public static String osVersion;

    public static void initScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        deviceHeight = dm.heightPixels;
    }

    public static void initDeviceData(Context context) {
        deviceModel = Build.MODEL;
        osVersion = Build.VERSION.RELEASE;
    }

    public static int getDeviceHeight() {
        return deviceHeight;
    }
}
