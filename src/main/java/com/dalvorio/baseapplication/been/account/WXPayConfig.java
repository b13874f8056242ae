/*
 * Holds the seven string values of a WeChat Pay request on top of what PayConfig declares,
 * exposing them only through getters; no method here assigns them, so each reads null unless
 * filled some other way.
 */
package com.dalvorio.baseapplication.been.account;

/**
 * 功能：微信支付相关属性
 */

public class WXPayConfig extends PayConfig {
    private String appid;
    private String partnerid;
    private String prepayid;
    private String packageValue;
    private String noncestr;
    private String timestamp;
    private String sign;

    public String getAppid() {
        return appid;
    }

    public String getPartnerid() {
        return partnerid;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public String getPackageValue() {
        return packageValue;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getSign() {
        return sign;
    }
}
