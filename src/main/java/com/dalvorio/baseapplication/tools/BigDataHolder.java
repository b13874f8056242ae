/*
 * Keeps objects in one shared, synchronized map under a key string joined with a running number,
 * so each save gets its own slot.
 */
package com.dalvorio.baseapplication.tools;

import java.util.HashMap;
import java.util.Map;

/**
 * 在界面之间传递放不进 Intent 的大对象：save 存入并返回编号，把编号放进 Intent，对方用 get 取回
 */
public class BigDataHolder {
    private static final BigDataHolder intent = new BigDataHolder();
    private final Map<String, Object> data = new HashMap<>();
    private long next;

    public static BigDataHolder getIntent() {
        return intent;
    }

    public synchronized long save(String key, Object value) {
        // Numbers start at 1 and never repeat within the process.
        long id = ++next;
        data.put(key + id, value);
        return id;
    }

    /**
     * 取回并移除；编号不对时为 null
     */
    public synchronized Object get(String key, long id) {
        // Removing on read means each object can be fetched once; a second get with the same
        // number returns null.
        return data.remove(key + id);
    }
}
