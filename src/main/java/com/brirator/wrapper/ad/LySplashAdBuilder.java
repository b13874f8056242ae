/*
 * Immutable holder of a splash ad's container view and ad slot id, both fixed at construction and
 * never checked for null.
 */
package com.brirator.wrapper.ad;

import android.view.ViewGroup;

/**
 * 开屏广告参数：广告放入的容器和广告位 id
 */
public class LySplashAdBuilder {
    private final ViewGroup viewRoot;
    private final String splashId;

    public LySplashAdBuilder(ViewGroup viewRoot, String splashId) {
        this.viewRoot = viewRoot;
        this.splashId = splashId;
    }

    public ViewGroup getViewRoot() {
        return viewRoot;
    }

    public String getSplashId() {
        return splashId;
    }
}
