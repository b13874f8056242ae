/*
 * Recognises links that belong to the Yuewen bookstore by looking at their host.
 */
package com.dalvorio.wwtools.config;

import android.net.Uri;

/**
 * 合作书城（阅文）的配置
 */
public class ThirdConfig {
    public static final String YUEWEN_HOST = "yuewen.com";

    /**
     * 网址是否属于阅文书城（其下的域名也算）
     */
    public static boolean isYueWenUrl(String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        // The dot in the suffix test keeps look-alike hosts out: m.yuewen.com matches and
        // notyuewen.com does not, while a null URL or a URL with no host gives false.
        return host != null && (host.equals(YUEWEN_HOST) || host.endsWith("." + YUEWEN_HOST));
    }
}
