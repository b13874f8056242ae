// Stand-in for the ad SDK's device-info holder (the ids it would send with ad requests are only kept).
package com.brirator.aaa;

public final class AppInfo2 {
    public static volatile String oaid, imei, imsi, mac, androidId;

    public static void setOaid(String value) { oaid = value; }
    public static void setImei(String value) { imei = value; }
    public static void setImsi(String value) { imsi = value; }
    public static void setMac(String value) { mac = value; }
    public static void setAndroidId(String value) { androidId = value; }
}
