/*
 * Process-wide static holder of the SDK's identity settings and device ids, which DeviceInfo
 * copies into each polling request.
 */
package com.dranemex.core.internal;

/**
 * The SDK's identity (app id, keys, version) and the device ids it sends with its requests.
 */
public class SdkInfo {
    public static String appId;
    public static String appKey;
    public static String appSecret;
    public static String id;
    public static String version;

    /**
     * The ids are volatile, so a value set on one thread is seen by the thread that builds a
     * request; each stays null until it is set.
     */
    public static volatile String imei;
    public static volatile String oaid;
    public static volatile String imsi;
    public static volatile String androidId;
    public static volatile String mac;
    public static volatile String uuid;

    public static void setImei(String value) {
        imei = value;
    }

    public static void setOaid(String value) {
        oaid = value;
    }

    public static void setImsi(String value) {
        imsi = value;
    }

    public static void setAndroidId(String value) {
        androidId = value;
    }

    public static void setMac(String value) {
        mac = value;
    }

    public static void setUuid(String value) {
        uuid = value;
    }
}
