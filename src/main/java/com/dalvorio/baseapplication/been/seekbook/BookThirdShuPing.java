/*
 * Read-only link to an outside review, with its title, source and post URL, as returned in a list
 * by queryPostUrls.
 */
package com.dalvorio.baseapplication.been.seekbook;

/**
 * 第三方书评链接
 */
public class BookThirdShuPing {
    private String title;
    private String source;
    private String postUrl;

    public String getTitle() {
        return title;
    }

    public String getSource() {
        return source;
    }

    public String getPostUrl() {
        return postUrl;
    }
}
