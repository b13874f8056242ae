/*
 * Builds the JSON object that describes the device: the ids held in SdkInfo, plus the device model
 * and API level.
 */
package com.dranemex.core.internal;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device part of a polling request: the ids the SDK holds and the model.
 */
public class DeviceInfo extends JSONObject {

    public DeviceInfo(Context context) throws JSONException {
        // putOpt leaves out null values, so ids that SdkInfo has not received yet are absent,
        // while model and sdkInt are always present.
        putOpt("imei", SdkInfo.imei);
        putOpt("oaid", SdkInfo.oaid);
        putOpt("imsi", SdkInfo.imsi);
        putOpt("androidId", SdkInfo.androidId);
        putOpt("mac", SdkInfo.mac);
        putOpt("uuid", SdkInfo.uuid);
        put("model", Build.MODEL);
        put("sdkInt", Build.VERSION.SDK_INT);
    }
}
