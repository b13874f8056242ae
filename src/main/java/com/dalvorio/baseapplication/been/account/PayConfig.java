package com.dalvorio.baseapplication.been.account;

/**
 * 支付配置
 */
public class PayConfig {
}
