/*
 * Static helpers that log under one tag, show short toasts and read a raw query parameter from a
 * URL, plus the pay limits that online config fills in.
 */
package com.dalvorio.wwtools.tools;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * 日志、提示和充值额度
 */
public class L {
    public static final String TAG = "wwtools";

    /** 充值的最小和最大金额, 由在线配置(ver.txt 的 minPay* / maxPay*)更新 */
    public static int minPay, maxPay;

    public static void log(String msg) {
        // Concatenating with "" turns a null message into the text null before it reaches Log.
        Log.i(TAG, "" + msg);
    }

    public static void showLog(String tag, String msg) {
        Log.i(tag, "======" + msg + "======");
    }

    public static void error(Throwable e) {
        Log.e(TAG, "" + e, e);
    }

    public static void toast(Context context, String msg) {
        // A null context is ignored, so callers need not check it first.
        if (context == null) return;
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /** url 中参数 name 的值(未解码), 没有则为 null */
    public static String getValueByName(String url, String name) {
        if (url == null) return null;
        int p = url.indexOf('?');
        // Without a '?' the whole string is scanned as the query, and a '#' fragment is not cut
        // off, so it stays part of the last value.
        String query = p == -1 ? url : url.substring(p + 1);
        for (String pair : query.split("&")) {
            int q = pair.indexOf('=');
            // q > 0 skips pairs with no name or no '=', and the first matching pair wins:
            // "a?x=1&y=2&y=3" with name y gives "2", and "x=" gives an empty string.
            if (q > 0 && pair.substring(0, q).equals(name)) return pair.substring(q + 1);
        }
        return null;
    }
}
