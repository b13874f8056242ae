/*
 * A single authorization string; getZFBLandingConfig returns it without the BaseRequest wrapper.
 */
package com.dalvorio.baseapplication.been.account;

/**
 * 支付宝登录配置（授权参数串）
 */
public class ZFBLandingConfig {
    private String data;

    public String getData() {
        return data;
    }
}
