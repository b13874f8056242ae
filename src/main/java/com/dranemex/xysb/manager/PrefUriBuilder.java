package com.dranemex.xysb.manager;

import android.net.Uri;

/**
 * 偏好設定內容提供者的 URI 建構工具。
 */
public class PrefUriBuilder {

    /**
     * Written as the first path segment of every URI, at SEGMENT_TAG.
     */
    public static final String TAG = "ShardPreference"; // 內容提供者標籤。

    public static final String SEPARATOR = "/"; // URI 分隔符號。

    /**
     * Appended to the caller's authority, so "com.example" becomes
     * "com.example.auth.work.provider".
     */
    public static final String AUTHORITY_SUFFIX = ".auth.work.provider"; // URI 授權後綴。
    public static final String SCHEME = "content://"; // URI 協議字首。

    public static final String OP_GET = "get"; // URI 操作代碼。
    public static final String OP_SET = "set";
    public static final String OP_CLEAR = "clear";
    public static final String OP_REMOVE = "remove";
    public static final String OP_CONTAINS = "containe";

    public static final String TYPE_INT = "int"; // URI 資料型別。
    public static final String TYPE_FLOAT = "float";
    public static final String TYPE_STRING = "string";
    public static final String TYPE_LONG = "long";
    public static final String TYPE_BOOLEAN = "boolean";
    public static final String TYPE_STRING_SET = "stringset";
    public static final String TYPE_NULL = "null";

    public static final String RESULT_SUCCESS = "success"; // 內容提供者結果回傳符號。
    public static final String RESULT_FAILED = "failed";

    // URI 路徑區段索引與區段數。
    public static final int SEGMENT_COUNT = 6;
    /**
     * Indices count path segments after the authority, in buildUri's order: tag, key, operation,
     * name, type, value. That makes six in all.
     */
    public static final int SEGMENT_TAG = 0;
    public static final int SEGMENT_KEY = 1;
    public static final int SEGMENT_OPERATION = 2;
    public static final int SEGMENT_NAME = 3;
    public static final int SEGMENT_TYPE = 4;
    public static final int SEGMENT_VALUE = 5;

    /**
     * 生成清除偏好設定 URI。
     * @param authority  內容提供者授權資訊。
     * @param key        偏好設定鍵值。
     */
    public static Uri clearUri(String authority, String key) {
        // Name, type and value are null here, giving three empty trailing segments.
        return buildUri(authority, OP_CLEAR, key, null, null, null);
    }

    /**
     * 生成偏好設定是否包含指定鍵值 URI。
     * @param authority  內容提供者授權資訊。
     * @param key        偏好設定鍵值。
     * @param name       鍵值對應名稱。
     */
    public static Uri containsUri(String authority, String key, String name) {
        return buildUri(authority, OP_CONTAINS, key, name, null, null);
    }

    /**
     * 生成讀取偏好設定浮點數 URI。
     * @param authority  內容提供者授權資訊。
     * @param key        偏好設定鍵值。
     * @param name       鍵值對應名稱。
     * @param defValue   默認值。
     */
    public static Uri getFloatUri(String authority, String key, String name, float defValue) {
        // The default travels as text: String.valueOf(1.5f) is "1.5".
        return buildUri(authority, OP_GET, key, name, TYPE_FLOAT, String.valueOf(defValue));
    }

    /**
     * 生成讀取偏好設定整數 URI。
     * @param authority  內容提供者授權資訊。
     * @param key        偏好設定鍵值。
     * @param name       鍵值對應名稱。
     * @param defValue   默認值。
     */
    public static Uri getIntUri(String authority, String key, String name, int defValue) {
        return buildUri(authority, OP_GET, key, name, TYPE_INT, String.valueOf(defValue));
    }

    /**
     * 生成讀取偏好設定長整數 URI。
     * @param authority  內容提供者授權資訊。
     * @param key        偏好設定鍵值。
     * @param name       鍵值對應名稱。
     * @param defValue   默認值。
     */
    public static Uri getLongUri(String authority, String key, String name, long defValue) {
        return buildUri(authority, OP_GET, key, name, TYPE_LONG, String.valueOf(defValue));
    }

    /**
     * 生成讀取偏好設定字串 URI。
     * @param authority  內容提供者授權資訊。
     * @param key        偏好設定鍵值。
     * @param name       鍵值對應名稱。
     * @param defValue   默認值。
     */
    public static Uri getStringUri(String authority, String key, String name, String defValue) {
        // A null default becomes an empty value segment.
        return buildUri(authority, OP_GET, key, name, TYPE_STRING, defValue);
    }

    /**
     * 生成讀取偏好設定字串集合 URI。
     * @param authority  內容提供者授權資訊。
     * @param key        偏好設定鍵值。
     * @param name       鍵值對應名稱。
     * @param defValue   默認值。
     */
    public static Uri getStringSetUri(String authority, String key, String name, String defValue) {
        // The set arrives as one string. This class neither joins nor splits it, so its encoding
        // is up to the caller and the provider.
        return buildUri(authority, OP_GET, key, name, TYPE_STRING_SET, defValue);
    }

    /**
     * 生成讀取偏好設定布林值 URI。
     * @param authority  內容提供者授權資訊。
     * @param key        偏好設定鍵值。
     * @param name       鍵值對應名稱。
     * @param defValue   默認值。
     */
    public static Uri getBooleanUri(String authority, String key, String name, boolean defValue) {
        // Booleans travel as "true" or "false".
        return buildUri(authority, OP_GET, key, name, TYPE_BOOLEAN, String.valueOf(defValue));
    }

    /**
     * 生成移除指定的偏好設定 URI。
     * @param authority  內容提供者授權資訊。
     * @param key        偏好設定鍵值。
     * @param name       鍵值對應名稱。
     */
    public static Uri removeUri(String authority, String key, String name) {
        return buildUri(authority, OP_REMOVE, key, name, null, null);
    }

    /**
     * 生成寫入偏好設定浮點數 URI。
     * @param authority  內容提供者授權資訊。
     * @param key        偏好設定鍵值。
     * @param name       鍵值對應名稱。
     * @param value   浮點數的內容。
     */
    public static Uri setFloatUri(String authority, String key, String name, float value) {
        return buildUri(authority, OP_SET, key, name, TYPE_FLOAT, String.valueOf(value));
    }

    /**
     * 生成寫入偏好設定整數 URI。
     * @param authority  內容提供者授權資訊。
     * @param key        偏好設定鍵值。
     * @param name       鍵值對應名稱。
     * @param value   整數的內容。
     */
    public static Uri setIntUri(String authority, String key, String name, int value) {
        return buildUri(authority, OP_SET, key, name, TYPE_INT, String.valueOf(value));
    }

    /**
     * 生成寫入偏好設定長整數 URI。
     * @param authority  內容提供者授權資訊。
     * @param key        偏好設定鍵值。
     * @param name       鍵值對應名稱。
     * @param value   長整數的內容。
     */
    public static Uri setLongUri(String authority, String key, String name, long value) {
        return buildUri(authority, OP_SET, key, name, TYPE_LONG, String.valueOf(value));
    }

    /**
     * 生成寫入偏好設定字串 URI。
     * @param authority  內容提供者授權資訊。
     * @param key        偏好設定鍵值。
     * @param name       鍵值對應名稱。
     * @param value   字串的內容。
     */
    public static Uri setStringUri(String authority, String key, String name, String value) {
        return buildUri(authority, OP_SET, key, name, TYPE_STRING, value);
    }

    /**
     * 生成寫入偏好設定字串集合 URI。
     * @param authority  內容提供者授權資訊。
     * @param key        偏好設定鍵值。
     * @param name       鍵值對應名稱。
     * @param value   字串集合的內容。
     */
    public static Uri setStringSetUri(String authority, String key, String name, String value) {
        return buildUri(authority, OP_SET, key, name, TYPE_STRING_SET, value);
    }

    /**
     * 生成寫入偏好設定布林值 URI。
     * @param authority  內容提供者授權資訊。
     * @param key        偏好設定鍵值。
     * @param name       鍵值對應名稱。
     * @param value   布林值的內容。
     */
    public static Uri setBooleanUri(String authority, String key, String name, boolean value) {
        return buildUri(authority, OP_SET, key, name, TYPE_BOOLEAN, String.valueOf(value));
    }

    /**
     * 生成內容提供者所使用的 URI。
     * @param authority  內容提供者授權資訊。
     * @param operation  內容提供者操作指令。
     * @param key        偏好設定鍵值。
     * @param name       對應名稱。
     * @param type       資料型別。
     * @param value      對應資料內容。
     */
    public static Uri buildUri(String authority, String operation,
                               String key, String name, String type, String value) {
        return Uri.parse(new StringBuilder().append(SCHEME).append(authority).append(AUTHORITY_SUFFIX).append(SEPARATOR)
                .append(TAG).append(SEPARATOR).append(Uri.encode(key)).append(SEPARATOR).append(operation).append(SEPARATOR)
                .append(name == null ? "" : Uri.encode(name)).append(SEPARATOR).append(type == null ? "" : type)
                .append(SEPARATOR).append(value == null ? "" : Uri.encode(value)).toString());
    }
}
