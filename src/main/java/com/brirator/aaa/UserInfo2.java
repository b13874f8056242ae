/*
 * Holds five string fields of a user record and converts them to and from a flat JSON object under
 * the same key names, and can make a field-by-field copy.
 */
package com.brirator.aaa;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户基础数据结构
 */

public class UserInfo2 {

    public String uid; // 用户id
    public String ip; // ip
    public String ua; // ua
    public String data;
    public String portrait; // 头像

    /**
     * Returns null for null input. Missing keys come back from optString as empty strings, so a
     * parsed user never has null fields.
     */
    public static UserInfo2 fromJson(JSONObject jsonObject){
        UserInfo2 user = null;
        if (jsonObject != null) {
            String uid = jsonObject.optString("uid"); //用户id
            String ip = jsonObject.optString("ip"); // ip
            String ua = jsonObject.optString("ua"); // UA
            String data = jsonObject.optString("data");
            String pic = jsonObject.optString("portrait"); // 头像
            user = new UserInfo2();
            user.setUid(uid);
            user.setIp(ip);
            user.setUa(ua);
            user.setData(data);
            user.setPortrait(pic);
        }
        return user;
    }

    /**
     * Copies references only; Strings are immutable, so the two objects share no mutable state.
     */
    public UserInfo2 copy() {
        UserInfo2 user = new UserInfo2();
        user.setPortrait(portrait);
        user.setData(data);
        user.setIp(ip);
        user.setUa(ua);
        user.setUid(uid);
        return user;
    }

    /**
     * Android's JSONObject removes a key when given a null value, so null fields are left out.
     * Parsing the result back with fromJson turns them into empty strings.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uid", uid);//用户uid
            jsonObject.put("ip", ip); // ip
            jsonObject.put("ua", ua);// UA
            jsonObject.put("data", data);
            jsonObject.put("portrait", portrait);// 头像
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked so callers need no handler.
            throw new RuntimeException(e);
        }
        return jsonObject;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getUa() {
        return ua;
    }

    public void setUa(String ua) {
        this.ua = ua;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getPortrait() {
        return portrait;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }

}
