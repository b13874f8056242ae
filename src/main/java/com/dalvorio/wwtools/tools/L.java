package com.dalvorio.wwtools.tools;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * 日志、提示，以及服务器下发的单次充值金额范围（分）
 */
public class L {
    private static final String TAG = "wwtools";
    public static int minPay = 100, maxPay = 10000;

    public static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void log(String text) {
        Log.d(TAG, text);
    }

    public static void showLog(String tag, String text) {
        Log.d(tag, text);
    }

    public static void error(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    /**
     * 网址中参数 name 的值，没有时为 null
     */
    public static String getValueByName(String url, String name) {
        return YWPayUtil.fromQueryString(url).get(name);
    }
}
