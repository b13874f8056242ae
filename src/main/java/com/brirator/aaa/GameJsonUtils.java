/*
 * Builds the JSON bodies the SDK sends to its server and interprets the server's JSON replies.
 * Request data comes from the shared AppConfig2 singleton: its app, device and user info and its
 * sign. A reply counts as a success only when HttpResponse2.success is set and the body's "code"
 * is 0. handleGameDataResponse stores every returned game-data entry back into AppConfig2 and
 * reports the outcome through a Handler. handleSaveRecordResult reports the outcome through
 * AdEventLogger and its boolean return.
 */
package com.brirator.aaa;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameJsonUtils {

    /**
     * Returns null when AppConfig2 has no AppInfo. Otherwise it returns a JSON string with
     * buss_id, device, app, user and check, plus ext.gameDataKeys when keys are given.
     */
    public static String buildRequestParams(String gameDataKeys) {
        AppConfig2 appConfig = AppConfig2.getInstance();
        AppInfo appInfo = appConfig.getAppInfo();
        if (appInfo == null) {
            return null;
        }
        // buss_id always carries the single value 1, so the output contains "buss_id":[1].
        List<Integer> appTypes = new ArrayList<>();
        appTypes.add(1);
        DeviceInfo deviceInfo = appConfig.getDeviceInfo();
        AppInfo nappInfo = appConfig.getAppInfo();
        if (nappInfo != null) {
            // The extra is cleared on the object returned by copy(), not on the AppInfo held by
            // AppConfig2.
            nappInfo = nappInfo.copy();
            nappInfo.setExtra(null);
        }
        UserInfo2 user = appConfig.getUserInfo();
        JSONObject jsonObj = new JSONObject();
        JSONArray appArray = new JSONArray();
        for (Integer i : appTypes) {
            appArray.put(i);
        }
        try {
            // A null or empty gameDataKeys leaves the whole ext object out of the request.
            if (!TextUtils.isEmpty(gameDataKeys)) {
                JSONObject ext = new JSONObject();
                ext.put("gameDataKeys", gameDataKeys);
                jsonObj.put("ext", ext);
            }
            jsonObj.put("buss_id", appArray);
            // With Android's org.json, putting a null value removes the key, so a missing
            // DeviceInfo or AppInfo drops "device" or "app" entirely instead of writing null.
            jsonObj.put("device", deviceInfo == null ? null : deviceInfo.toJson());
            jsonObj.put("app", nappInfo == null ? null : nappInfo.toJson());
            jsonObj.put("user", user.toJson());
            jsonObj.put("check", appConfig.getSignInfo().getSign());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * Like buildRequestParams, but without buss_id or ext. Every entry of newParams is put into
     * the ExtraParams of a copied AppInfo, so the extras travel inside "app". Returns null when no
     * AppInfo is configured.
     */
    public static String buildReportParams(Map<String, String> newParams) {
        AppConfig2 appConfig = AppConfig2.getInstance();
        UserInfo2 user = appConfig.getUserInfo();
        DeviceInfo deviceInfo = appConfig.getDeviceInfo();
        AppInfo appInfo = appConfig.getAppInfo();
        if (appInfo == null) {
            return null;
        }
        AppInfo nAppInfo = appInfo.copy();
        ExtraParams extra = nAppInfo.getExtraParams();
        Iterator<String> it = newParams.keySet().iterator();
        while (it.hasNext()) {
            String next = it.next();
            extra.put(next, newParams.get(next));
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user", user.toJson());
            jsonObject.put("device", deviceInfo != null ? deviceInfo.toJson() : null);
            jsonObject.put("app", nAppInfo.toJson());
            jsonObject.put("check", appConfig.getSignInfo().getSign());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }


    /**
     * MessageFactory.create must hand back a Message whose obj is a HashMap. The result flags and
     * payload are written into that map, and the same Message is always sent to h exactly once.
     */
    public static void handleGameDataResponse(String[] gameDataKeys,
                                              HttpResponse2 response,
                                              Handler h,
                                              RequestInfo rqInfo) {
        Message callbackMsg = MessageFactory.create(rqInfo);
        @SuppressWarnings("unchecked")
        HashMap<String, Object> callbackMap = (HashMap<String, Object>) callbackMsg.obj;
        // No response at all is reported as isSuccess=false, with no codes or message.
        if (response == null) {
            callbackMap.put("isSuccess", false);
            h.sendMessage(callbackMsg);
            return;
        }
        // The sentinel keeps a missing or unparseable body on the failure path even when the HTTP
        // call succeeded. optLong returns 0 when "code" is absent, so a parseable body with no
        // code counts as success.
        long resultCode = Long.MAX_VALUE;
        String msg = "";
        String json = "";
        if (response.body != null) {
            String str = new String(response.body);
            try {
                JSONObject jsonObj = new JSONObject(str);
                resultCode = jsonObj.optLong("code");
                msg = jsonObj.optString("msg");
                json = jsonObj.optString("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (response.success && resultCode == 0) {
            // "data" is read with optString and re-parsed, so an object there arrives as its JSON
            // text. For example, data {"app":{"game":{"data":{"lvl":"3"}}}} stores lvl="3".
            JSONObject data = extractGameData(json);
            if (data != null) {
                Iterator<String> it = data.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    String value = data.optString(key);
                    AppConfig2.getInstance().putGameData(key, value);
                }
            }
            callbackMap.put("isSuccess", true);
            callbackMap.put("data", data);
        } else {
            // The transport-level message takes priority; the body's "msg" is used only when
            // response.message is empty.
            String message = !TextUtils.isEmpty(response.message) ? response.message : msg;
            callbackMap.put("httpCode", response.code);
            callbackMap.put("errorCode", resultCode);
            MessageFactory.fillError(callbackMap, message);
        }
        h.sendMessage(callbackMsg);
    }

    /**
     * Returns true and logs a successful "write_process" event when the HTTP call succeeded and
     * the body code is 0. Otherwise it logs the error message and a failed "write_process" event
     * and returns false.
     */
    public static boolean handleSaveRecordResult(String gameRecord, HttpResponse2 response) {
        long resultCode = Long.MAX_VALUE;
        String msg = "";
        if (response.body != null) {
            String str = new String(response.body);
            try {
                JSONObject jObj = new JSONObject(str);
                resultCode = jObj.optLong("code");
                msg = jObj.optString("msg");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (response.success && resultCode == 0) {
            AdEventLogger.log("write_process", null, null, true);
            return true;
        }
        // The same message rule as in handleGameDataResponse applies: the HTTP message wins over
        // the body's "msg".
        String message = !TextUtils.isEmpty(response.message) ? response.message : msg;
        JSONObject data = new JSONObject();
        try {
            data.put("httpCode", response.code);
            data.put("errorCode", resultCode);
            data.put("errorMsg", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger2.log("dealSaveGameRecordResult:" + message);
        AdEventLogger.log("write_process", null, message, false);
        return false;
    }

    /**
     * Walks the path app → game → data. It returns null when any level is missing or not an
     * object, or when the text does not parse as JSON.
     */
    public static JSONObject extractGameData(String json) {
        try {
            JSONObject jNode = new JSONObject(json);
            JSONObject jApp = jNode.optJSONObject("app");
            if (jApp != null) {
                JSONObject jGame = jApp.optJSONObject("game");
                if (jGame != null) {
                    return jGame.optJSONObject("data");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


}
