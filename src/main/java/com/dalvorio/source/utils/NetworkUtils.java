/*
 * Turns a link found on a page into an absolute url with java.net.URL's resolution rules.
 */
package com.dalvorio.source.utils;

import java.net.URL;

public class NetworkUtils {

    /**
     * Resolves url against the page or site it was found on: "/b/1" on "http://h/s?q=" gives
     * "http://h/b/1". An empty url, or one that can't be resolved, is returned as it is.
     */
    public static String getAbsoluteURL(String baseUrl, String url) {
        if (url == null || url.isEmpty() || baseUrl == null) return url;
        try {
            return new URL(new URL(baseUrl), url).toString();
        } catch (Exception e) {
            return url;
        }
    }
}
