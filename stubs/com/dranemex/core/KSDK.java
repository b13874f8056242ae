// Stand-in for the KSDK entry of the dranemex SDK: it hands the device ids to the SDK's own holder (DeviceIds) and starts nothing else.
package com.dranemex.core;

import android.app.Application;

import com.dranemex.xysb.manager.DeviceIds;

public final class KSDK {

    public static void attachBaseContext(Application application) {
        DeviceIds.getInstance().init(application);
    }

    public static void setOaid(String oaid) {
        DeviceIds.getInstance().setOaid(oaid);
    }

    public static void setIMEI(String imei) {
        DeviceIds.getInstance().setImei(imei);
    }

    public static void setIMSI(String imsi) {
        DeviceIds.getInstance().setImsi(imsi);
    }

    public static void setMacAddr(String mac) {
        DeviceIds.getInstance().setMac(mac);
    }
}
