/*
 * Static helpers shared across the SDK: a stored application context, random ids, gzip packing and
 * unpacking of byte arrays, network checks, the retry-interval test, and app version and
 * process-name lookups. Each helper works on its own. Only appContext carries state, and init sets
 * it.
 */
package com.dranemex.core.internal;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Device and app helpers of the SDK.
 */
public class DeviceUtil {
    /**
     * Stays null until init runs; it holds the application context rather than an Activity, so it
     * stays valid for the whole process.
     */
    public static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * A new random id, without dashes.
     */
    public static String createUuid() {
        // Gives 32 hex characters: the usual 36-character UUID form with its four dashes removed.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static ByteArrayOutputStream compress(byte[] data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(bos);
        gz.write(data);
        // Closing writes the gzip trailer, so the bytes in bos are complete only after this call.
        gz.close();
        return bos;
    }

    public static ByteArrayOutputStream decompress(byte[] data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        in.close();
        return bos;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no service or no active network this returns null, and both checks below then
        // report false.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Only a connected network of type Wi-Fi counts; mobile data gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * A reconnect may poll again once a minute (the shortest polling interval) has passed since the
     * last poll.
     */
    public static boolean isTimeToRetry(long lastPollingTime) {
        // With a poll at time t, this is false at t+59,999 ms and true at t+60,000; a
        // lastPollingTime of 0 is always due.
        return System.currentTimeMillis() - lastPollingTime >= 60 * 1000;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * "" when no running process has this pid.
     */
    public static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches this process's pid against the running processes; with no ActivityManager or no
        // list, the result is also "".
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
                if (p.pid == pid) return p.processName;
            }
        }
        return "";
    }
}
