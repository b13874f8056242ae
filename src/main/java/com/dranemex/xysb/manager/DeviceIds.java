package com.dranemex.xysb.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dranemex.core.internal.DeviceUtil;
import com.dranemex.core.internal.SdkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * Holds the device ids for the SDK. Each id lives in a field, in the "zs_mg_dev_setting"
 * preferences and in SdkInfo. Values set before init are written to preferences by init. Values
 * set after init are written by the setter.
 */
public class DeviceIds  {

    public static final String PREF_NAME = "zs_mg_dev_setting";
    public static final String IMEI_KEY = "mg_set_imei";
    public static final String OAID_KEY = "mg_set_oaid";
    public static final String IMSI_KEY = "mg_set_imsi";
    public static final String ANDROID_ID_KEY = "mg_set_androidid";
    public static final String MAC_KEY = "mg_set_mac";
    public static final String UUID_KEY = "mg_set_uuid";

    public static DeviceIds instance;
    public Context appContext = null;
    public String imei = null;
    public String oaid = null;
    public String imsi = null;
    public String androidId = null;
    public String mac = null;
    public String uuid = null;

    /**
     * Created lazily. Synchronized so concurrent first calls get the same object.
     */
    public static synchronized DeviceIds getInstance() {
        if (instance == null) {
            instance = new DeviceIds();
        }

        return instance;
    }

    /**
     * Returns "" rather than null when the id is empty or the call throws, for example without
     * phone permission. Callers always get a non-null string.
     */
    public static final String readImei(Context context) {
        String imei_;
        try {
            imei_ = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            if (!TextUtils.isEmpty(imei_)) {
                return imei_;
            }
        } catch (Throwable t) {
        }
        return "";
    }

    /**
     * Null, empty or throwing reads all yield "".
     */
    public static final String readImsi(Context context) {
        String imsi_ = "";
        try {
            imsi_ = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
            if (TextUtils.isEmpty(imsi_)) {
                imsi_ = "";
            }
        } catch (Throwable t) {
        }
        return imsi_;
    }

    public static final String readAndroidId(Context context) {
        String androidid_;
        try {
            androidid_ = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(androidid_)) {
                return androidid_;
            }
        } catch (Throwable t) {
        }
        return "";
    }

    /**
     * Always returns "". Unless an oaid was set before init, init therefore stores "" under
     * OAID_KEY.
     */
    public static final String readOaid(Context context) {
        return "";
    }

    /**
     * Picks the source by API level: below 23 WifiManager, exactly 23 the sysfs file, 24 and above
     * NetworkInterface. Any exception gives "".
     */
    public static final String readMac(Context context) {
        try {
            final int SDK_INT = Build.VERSION.SDK_INT;

            if (SDK_INT < Build.VERSION_CODES.M) {
                return readWifiMac(context);
            } else if (SDK_INT >= Build.VERSION_CODES.M && SDK_INT < Build.VERSION_CODES.N) {
                return readWlan0Mac();
            } else if (SDK_INT >= Build.VERSION_CODES.N) {
                return readInterfaceMac();
            }
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Passes on whatever the platform reports, which can be null. setMac ignores null.
     */
    public static String readWifiMac(Context context) {
        String mac = "";
        try {
            WifiManager wifiMananger = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            mac = wifiMananger.getConnectionInfo().getMacAddress();
        } catch (Throwable e) {

        }
        return mac;
    }

    /**
     * Returns the first line of the file as it is. An empty file gives null from readLine, and any
     * failure leaves "".
     */
    public static String readWlan0Mac() {

        String mac = "";
        try {

            File file = new File("/sys/class/net/wlan0/address");

            BufferedReader reader = new BufferedReader(new FileReader(file));
            mac = reader.readLine();
            reader.close();

        } catch (Throwable e) {

        }
        return mac;
    }


    /**
     * Only the interface named wlan0, case ignored, is used. Without it, or without a hardware
     * address, the result stays "". The result has no separators: bytes 02 00 ab 12 34 56 give
     * "0200ab123456".
     */
    public static String readInterfaceMac() {
        String mac = "";
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    break;
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // %02x on a Byte prints the unsigned value, so byte -85 prints "ab".
                    res1.append(String.format("%02x", b));
                }

                mac = res1.toString();
                break;
            }
        } catch (Throwable e) {

        }
        return mac;
    }

    /**
     * Runs once: after appContext is set, later calls return at once. A null context leaves
     * appContext unset, so a later call can still run.
     */
    public synchronized void init(Context context) {
        if (appContext != null || context == null) {
            return;
        }
        try {
            appContext = context.getApplicationContext();
            // For each id, a value already in the field wins and is written to preferences;
            // otherwise the stored value is loaded. All puts share one editor, applied after the
            // uuid step.
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            //imei
            if (TextUtils.isEmpty(imei)) {
                imei = prefs.getString(IMEI_KEY, null);
            } else {
                editor.putString(IMEI_KEY, imei);
            }
            //oaid
            if (TextUtils.isEmpty(oaid)) {
                oaid = prefs.getString(OAID_KEY, null);
            } else {
                editor.putString(OAID_KEY, oaid);
            }
            //imsi
            if (TextUtils.isEmpty(imsi)) {
                imsi = prefs.getString(IMSI_KEY, null);
            } else {
                editor.putString(IMSI_KEY, imsi);
            }

            //androidid
            if (TextUtils.isEmpty(androidId)) {
                androidId = prefs.getString(ANDROID_ID_KEY, null);
            } else {
                editor.putString(ANDROID_ID_KEY, androidId);
            }

            //mac
            if (TextUtils.isEmpty(mac)) {
                mac = prefs.getString(MAC_KEY, null);
            } else {
                editor.putString(MAC_KEY, mac);
            }

            //uuid
            if (TextUtils.isEmpty(uuid)) {
                uuid = prefs.getString(UUID_KEY, null);
            }
            // A uuid is created only when neither the field nor preferences hold one, so it stays
            // the same across launches while the preferences last.
            if (TextUtils.isEmpty(uuid)) {
                uuid = DeviceUtil.createUuid();
                editor.putString(UUID_KEY, uuid);
            }
            editor.apply();

            // Only ids still empty after loading are read from the device. The setter stores the
            // read value even when it is "". Because TextUtils.isEmpty treats "" as missing, the
            // next init reads it again.
            if (!TextUtils.isEmpty(imei)) {
                SdkInfo.setImei(imei);
            } else {
                setImei(readImei(context));
            }

            if (!TextUtils.isEmpty(oaid)) {
                SdkInfo.setOaid(oaid);
            } else {
                setOaid(readOaid(context));
            }

            if (!TextUtils.isEmpty(imsi)) {
                SdkInfo.setImsi(imsi);
            } else {
                setImsi(readImsi(context));
            }

            if (!TextUtils.isEmpty(androidId)) {
                SdkInfo.setAndroidId(androidId);
            } else {
                setAndroidId(readAndroidId(context));
            }

            if (!TextUtils.isEmpty(mac)) {
                SdkInfo.setMac(mac);
            } else {
                setMac(readMac(context));
            }

            if (!TextUtils.isEmpty(uuid)) {
                SdkInfo.setUuid(uuid);
            }
        } catch (Throwable tr) {
            // A failure here stops the remaining steps. Ids handled before it stay in their
            // fields.
            tr.printStackTrace();
        }
    }

    /**
     * Null and unchanged values are ignored. Before init, appContext is null, so the value reaches
     * SdkInfo and the field only; init writes it to preferences later.
     */
    public void setImei(String imei) {
        if (imei != null && !imei.equals(this.imei)) {
            this.imei = imei;
            try {
                SdkInfo.setImei(this.imei);
                if (appContext != null) appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                        .edit().putString(IMEI_KEY, imei).apply();
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

    public String getImei() {
        return imei;
    }

    public void setOaid(String oaid) {
        if (oaid != null && !oaid.equals(this.oaid)) {
            this.oaid = oaid;
            try {
                SdkInfo.setOaid(oaid);
                if (appContext != null) appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                        .edit().putString(OAID_KEY, oaid).apply();
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
    }

    public String getOaid() {
        return oaid;
    }

    public void setImsi(String imsi) {
        if (imsi != null && !imsi.equals(this.imsi)) {
            this.imsi = imsi;
            try {
                SdkInfo.setImsi(imsi);
                if (appContext != null) appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                        .edit().putString(IMSI_KEY, imsi).apply();
            } catch (Throwable tr) {
                tr.printStackTrace();

            }
        }
    }

    public String getImsi() {
        return imsi;
    }

    public void setAndroidId(String androidId) {
        if (androidId != null && !androidId.equals(this.androidId)) {
            this.androidId = androidId;
            try {
                SdkInfo.setAndroidId(androidId);
                if (appContext != null) appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                        .edit().putString(ANDROID_ID_KEY, androidId).apply();
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
    }

    public String getAndroidId() {
        return this.androidId;
    }

    public void setMac(String mac) {
        if (mac != null && !mac.equals(this.mac)) {
            this.mac = mac;
            try {
                SdkInfo.setMac(mac);
                if (appContext != null) appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                        .edit().putString(MAC_KEY, mac).apply();
            } catch (Throwable tr) {
                tr.printStackTrace();

            }
        }
    }

    public String getMac() {
        return mac;
    }

    /**
     * A uuid set here replaces the generated one in preferences too, so later launches load it
     * instead.
     */
    public void setUuid(String uuid) {
        if (uuid != null && !uuid.equals(this.uuid)) {
            this.uuid = uuid;
            try {
                SdkInfo.setUuid(uuid);
                if (appContext != null) appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                        .edit().putString(UUID_KEY, uuid).apply();
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
    }
}
