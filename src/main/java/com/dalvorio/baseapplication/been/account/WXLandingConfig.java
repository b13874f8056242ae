/*
 * Read-only reply of getWXLandingConfig: the app id, scope and state strings used to start a
 * WeChat login.
 */
package com.dalvorio.baseapplication.been.account;

/**
 * 微信登录配置
 */
public class WXLandingConfig {
    private String appid;
    private String scope;
    private String state;

    public String getAppid() {
        return appid;
    }

    public String getScope() {
        return scope;
    }

    public String getState() {
        return state;
    }
}
