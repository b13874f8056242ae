/*
 * Wraps one shared Gson instance. Parse errors come back as null instead of exceptions, so callers
 * must check the result.
 */
package com.dalvorio.source.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class JsonUtils {
    private static final Gson gson = new Gson();

    //解析失败返回null
    public static <T> T gsonToObject(String json, Class<T> cls) {
        try {
            // Besides a parse failure, an empty input also gives null.
            return gson.fromJson(json, cls);
        } catch (Exception e) {
            return null;
        }
    }

    public static <T> List<T> jsonToList(String json, Class<T> cls) {
        try {
            // getParameterized builds the List<cls> type at run time, so the elements come back as
            // cls rather than generic maps.
            return gson.fromJson(json, TypeToken.getParameterized(List.class, cls).getType());
        } catch (Exception e) {
            return null;
        }
    }

    public static String objectToJson(Object object) {
        return gson.toJson(object);
    }
}
