package com.dalvorio.baseapplication.been.account;

/**
 * 功能：微信支付相关属性
 */

public class WXPayConfig extends PayConfig {
}
