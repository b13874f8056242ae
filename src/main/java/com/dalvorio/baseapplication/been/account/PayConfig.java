/*
 * Read-only reply of the payOrder call made by getZFBPayConfig, holding the server's order id and
 * the order string.
 */
package com.dalvorio.baseapplication.been.account;

/**
 * 支付配置：服务器下的订单号，支付宝的订单串
 */
public class PayConfig {
    private String orderId;
    private String orderInfo;

    public String getOrderId() {
        return orderId;
    }

    public String getOrderInfo() {
        return orderInfo;
    }
}
