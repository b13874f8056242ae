package com.dranemex.core.internal;

import android.content.Context;
import android.os.Build;

import org.json.JSONObject;

/**
 * 轮询请求参数。
 */
public class PollingRequest {

    /**
     * request parameters
     */
    public JSONObject params = new JSONObject();

    /**
     * All fields share one try block, so a failure stops the remaining keys from being added.
     */
    public PollingRequest(Context context, String appTag) {
        try {
            params.put("versionCode", SdkInfo.version);
            params.put("version", SdkInfo.version);
            params.put("isWifi", DeviceUtil.isWifi(context));
            params.put("deviceInfo", new DeviceInfo(context));
            params.put("appTag", appTag == null ? "" : appTag);
            params.put("display", Build.DISPLAY);
            params.put("device", Build.DEVICE);
            params.put("board", Build.BOARD);
            params.put("brand", Build.BRAND);
            params.put("package", context.getPackageName());
            params.put("main_app_ver_name", DeviceUtil.getAppVersionName(context));
            params.put("main_app_ver_code", DeviceUtil.getAppVersionCode(context));
            params.put("process", DeviceUtil.getProcessName(context));
        } catch (Throwable ex) {

        }
    }

    /**
     * Returns null for a null or missing name, since JSONObject.get throws for an absent key.
     */
    public Object getParam(String name) {
        if (name == null) {
            return null;
        }
        try {
            return params.get(name);
        } catch (Throwable ex) {

        }
        return null;
    }

    /**
     * Errors such as a null name are ignored and the parameter is not set.
     */
    public void putParam(String name, Object value) {
        try {
            params.put(name, value);
        } catch (Throwable ex) {

        }
    }

    @Override
    public String toString() {
        return params.toString();
    }
}
