package com.brirator.aaa;

/**
 * 广告常量
 */
public final class AdConstants {
    /** 开屏广告的类型，用于事件上报和展示统计 */
    public static final String AD_TYPE = "splash";
}
