/*
 * The balance is a boxed Integer, so it can be null and unboxing it then throws; noAdTime defaults
 * to 0.
 */
package com.dalvorio.baseapplication.been.account;

/**
 * 账户余额（分）与免广告到期时间
 */
public class AmountInfo {
    private Integer data;
    private long noAdTime;

    public Integer getData() {
        return data;
    }

    public long getNoAdTime() {
        return noAdTime;
    }
}
