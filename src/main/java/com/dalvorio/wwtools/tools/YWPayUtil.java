/*
 * Splits a URL's query into a map of decoded names and values, for reading bookstore pay-page
 * links.
 */
package com.dalvorio.wwtools.tools;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * 书城支付页面网址的工具
 */
public class YWPayUtil {

    /**
     * 网址的查询参数（已解码）
     */
    public static Map<String, String> fromQueryString(String url) {
        Map<String, String> map = new HashMap<>();
        int q = url == null ? -1 : url.indexOf('?');
        // With a null URL or no '?', the result is an empty map and never null.
        if (q < 0) return map;
        String query = url.substring(q + 1);
        int hash = query.indexOf('#');
        if (hash >= 0) query = query.substring(0, hash);
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs without a name or '=' are skipped and a repeated name keeps its last value:
            // "p?a=1&b&a=%32#x" gives {a=2}.
            if (eq > 0) map.put(Uri.decode(pair.substring(0, eq)), Uri.decode(pair.substring(eq + 1)));
        }
        return map;
    }
}
