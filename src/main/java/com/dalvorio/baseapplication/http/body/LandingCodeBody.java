/*
 * Carries a third-party login code with its type and user id, and flattens them into a string map
 * under the keys type, code and userId.
 */
package com.dalvorio.baseapplication.http.body;

import com.dalvorio.baseapplication.http.base.BaseBody;

import java.util.HashMap;
import java.util.Map;

/**
 * 第三方登录（weixin / alipay）的授权码
 */
public class LandingCodeBody extends BaseBody {
    private String type;
    private String code;
    private String userId;

    public LandingCodeBody(String type, String code, String userId) {
        this.type = type;
        this.code = code;
        this.userId = userId;
    }

    @Override
    public Map<String, String> toMap() {
        // Builds a new map on each call; null fields are stored as null values, which HashMap
        // allows.
        Map<String, String> map = new HashMap<>();
        map.put("type", type);
        map.put("code", code);
        map.put("userId", userId);
        return map;
    }
}
