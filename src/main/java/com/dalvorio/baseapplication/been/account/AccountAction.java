/*
 * Read-only result of a third-party login or a payment: an action code, an authorization code, a
 * trade number and a total, each left at its default when absent.
 */
package com.dalvorio.baseapplication.been.account;

/**
 * 第三方登录、支付完成后的通知
 */
public class AccountAction {
    private int action;
    private String accredit_landing_code;
    private String out_trade_no;
    private String total;

    public int getAction() {
        return action;
    }

    public String getAccredit_landing_code() {
        return accredit_landing_code;
    }

    public String getOut_trade_no() {
        return out_trade_no;
    }

    public String getTotal() {
        return total;
    }
}
