/*
 * Keeps ad configuration as string key-value pairs in three static maps and lets callers read them
 * as strings, longs or booleans. Server JSON passed to updateFromJson is saved to
 * SharedPreferences and parsed into memoryConfig through updateCache. initDefaults fills built-in
 * defaults, then on the ThreadBus reloads the saved JSON and copies stored string preferences into
 * persistedConfig. getString falls back from memoryConfig to defaultConfig, while getValue falls
 * back from memoryConfig to persistedConfig. Listeners registered per key through addObserver are
 * held weakly and are called by notifyChange after cache or preference changes; reads made before
 * initDefaults find no defaults and return the caller's default.
 */
package com.rentetro.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.rentetro.ads.ThreadBus;
import com.rentetro.ads.AdLogger;
import com.rentetro.ads.SpNameUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QOnlineConfig {
    public static final String ACTIVE_ENABLE = "ActiveEnable";
    public static final String ACTIVE_WEIGHT = "ActiveWeight";
    public static final String APK_DOWNLOAD_MODE = "ApkDownloadMode";
    public static final String NORMAL_INSTALL_MAX_COUNT = "NormalInstallMaxCount";
    /**
     * 是否启用保活
     */
    public static final String RETENTION_ENABLE = "RetentionEnable";

    /**
     * 是否需要显示下载Notification
     */
    public static final String SHOW_DEFAULT_DOWNLOAD_NOTIFICATION = "showDefaultDownloadNotification";
    public static final String SCREEN_OFF_RETENT_MAX_CNT = "ScreenOffRetentMaxCnt";
    public static final String SHOW_DIALOG_WITH_WIFI = "showDialogWithWifi";

    /**
     * 没有WiFi时,是否显示流量提醒对话框
     */
    public static final String SHOW_NO_WIFI_DIALOG = "showNoWifiDialog";
    public static final String SILENT_INSTALL_ENABLE = "SilentInstallEnable";
    /**
     * 等待多久(ms)后开始保活
     */
    public static final String RETENT_APP_SPACE_TIME = "RetentAppSpaceTime";
    /**
     * Default for RETENT_APP_SPACE_TIME, 10000 ms or 10 s; initDefaults stores it in defaultConfig
     * as the string "10000".
     */
    public static final long RETENT_APP_SPACE_TIME_DEFAULT = 10000L;
    /**
     * Values for APK_DOWNLOAD_MODE; initDefaults sets SYSTEM as the default.
     */
    public static final String SELF = "self";
    public static final String SYSTEM = "system";
    /**
     * Key value map in memory
     */
    public static final HashMap<String, String> memoryConfig = new HashMap<>();
    /**
     * 默认的配置值
     */
    public static final HashMap<String, String> defaultConfig = new HashMap<>();
    /**
     * 内存缓存是否已加载，防止反复读取SP
     */
    public static boolean cacheLoaded = false;
    /**
     * Per-key registrations for notifyChange, locked on the set itself; ConfigObserver has no
     * equals or hashCode, so each addObserver call adds a distinct entry.
     */
    public static final HashSet<ConfigObserver> observers = new HashSet<>();
    /**
     * config info from SP
     */
    public static final HashMap<String, String> persistedConfig = new HashMap<>();
    public static final String WAIT_WIFI_DOWNLOAD = "waitWifiDownload";

    /**
     * Get long value by key
     *
     * @param key          key
     * @param defaultValue default value if no such key
     */
    public static long getLong(final String key, final long defaultValue) {
        // Passes null to getString so that an absent key comes back as null and the caller's
        // default survives; e.g. "10000" gives 10000L, while "abc" fails to parse, prints the
        // trace and returns defaultValue.
        long result = defaultValue;
        String value = getString(key, null);
        try {
            if (!TextUtils.isEmpty(value)) {
                result = Long.parseLong(value);
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        return result;
    }

    /**
     * Get String value by key
     *
     * @param key          key
     * @param defaultValue default value if no such key
     */
    public static String getString(final String key, final String defaultValue) {
        // A non-null defaultValue is returned as is when memoryConfig lacks the key, so
        // defaultConfig is only consulted when the caller passes null, which is why getLong and
        // getBoolean pass null.
        String result = defaultValue;
        try {
            synchronized (memoryConfig) {
                if (memoryConfig.containsKey(key)) {
                    result = memoryConfig.get(key);
                }
            }
            if (result != null) {
                return result;
            }
            synchronized (defaultConfig) {
                if (defaultConfig.containsKey(key))
                    result = defaultConfig.get(key);
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        return result;
    }

    /**
     * Expects {"configInfos":[{"key":..,"value":..},...]}; non-object entries and entries with an
     * empty or missing key or value are skipped, a repeated key keeps its last value, and null
     * JSON or a missing array gives an empty map.
     */
    public static HashMap parseConfigs(JSONObject json) {
        HashMap configs = new HashMap();
        if (json != null) {
            JSONArray configInfos = json.optJSONArray("configInfos");
            if (configInfos != null) {
                for (int i = 0; i < configInfos.length(); ++i) {
                    JSONObject item = configInfos.optJSONObject(i);
                    if (item != null) {
                        String key = item.optString("key");
                        String value = item.optString("value");
                        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value))
                            configs.put(key, value);
                    }
                }
            }
        }
        return configs;
    }

    /**
     * Defaults are written at once on the calling thread, while the SharedPreferences load runs
     * later on the ThreadBus, so values read right after this call may still come from
     * defaultConfig.
     */
    public static void initDefaults(final Context context) {
        // Set default value
        defaultConfig.put(RETENTION_ENABLE, "true");
        defaultConfig.put(SHOW_DEFAULT_DOWNLOAD_NOTIFICATION, "false");
        defaultConfig.put(SHOW_NO_WIFI_DIALOG, "false");
        defaultConfig.put(SHOW_DIALOG_WITH_WIFI, "false");
        defaultConfig.put(WAIT_WIFI_DOWNLOAD, "false");
        defaultConfig.put(APK_DOWNLOAD_MODE, SYSTEM);
        defaultConfig.put(RETENT_APP_SPACE_TIME, String.valueOf(RETENT_APP_SPACE_TIME_DEFAULT));

        defaultConfig.put(SILENT_INSTALL_ENABLE, "true");
        defaultConfig.put(NORMAL_INSTALL_MAX_COUNT, "1");
        defaultConfig.put(ACTIVE_WEIGHT, "100");
        defaultConfig.put(SCREEN_OFF_RETENT_MAX_CNT, "3");
        // Read persisted configuration
        ThreadBus.postToBus(new Runnable() {
            @Override
            public void run() {
                // Read data from config file
                SharedPreferences sp = context.getSharedPreferences("ad_internal_config",
                        Context.MODE_PRIVATE);
                // fill online config
                try {
                    String config = sp.getString("ad_qad_config", null);
                    if (config != null) {
                        JSONObject json = new JSONObject(config);
                        HashMap map = parseConfigs(json);
                        // Not forced: does nothing if the cache was already loaded and never
                        // replaces keys already in memoryConfig, so values applied by an earlier
                        // updateFromJson win over this saved copy.
                        updateCache(map, false);
                    }
                } catch (JSONException ignore) {
                    ignore.printStackTrace();
                }
                // fill config in sp
                try {
                    // Every string preference, including the raw ad_qad_config JSON, is copied
                    // into persistedConfig unless saveConfig already put that key, and its
                    // observers are notified even when the copy was skipped.
                    Map items = sp.getAll();
                    if (items != null) {
                        Iterator iter = items.entrySet().iterator();
                        while (iter.hasNext()) {
                            Map.Entry entry = (Map.Entry) iter.next();
                            Object value = entry.getValue();
                            if (value instanceof String) {
                                synchronized (persistedConfig) {
                                    if (!persistedConfig.containsKey(entry.getKey())) {
                                        persistedConfig.put((String) entry.getKey(), (String) value);
                                    }
                                }
                                notifyChange((String) entry.getKey());
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Save config
     *
     * @param key   key
     * @param value value
     */
    public static void saveConfig(Context context, String key, String value) {
        // Map and preference are updated under one lock; notifyChange runs after the lock is
        // released, so a listener can call saveConfig or getValue without holding persistedConfig.
        synchronized (persistedConfig) {
            persistedConfig.put(key, value);
            context.getSharedPreferences(SpNameUtil.resolve("ad_internal_config"), Context.MODE_PRIVATE)
                    .edit().putString(key, value).apply();
        }
        notifyChange(key);
    }

    /**
     * Save online config to file, and add update to memory cache
     *
     * @param json json object
     */
    public static void updateFromJson(final Context context, final JSONObject json) {
        // Without a context nothing is saved and the cache is left unchanged.
        if (context == null) {
            AdLogger.error("QOnlineConfig", "context is null");
            return;
        }
        ThreadBus.postToBus(new Runnable() {
            @Override
            public void run() {
                SharedPreferences p = context.getSharedPreferences(SpNameUtil.resolve("ad_internal_config"), Context.MODE_PRIVATE);
                String jsonStr = null;
                if (json != null) {
                    jsonStr = json.toString();
                }
                // A null json stores null, which SharedPreferences treats as removing the key.
                p.edit().putString("ad_qad_config", jsonStr).apply();
                // update cache
                HashMap configs = parseConfigs(json);
                // Forced only for a non-empty object, which replaces the whole cache, e.g.
                // {"other":1} has no configInfos and so empties memoryConfig; null or {} passes an
                // empty map unforced, which changes nothing once the cache is loaded.
                updateCache(configs, json != null && json.length() > 0);
            }
        });
    }

    /**
     * Matching observers are copied under the lock and called outside it, so a listener can add
     * observers or trigger another notifyChange without a ConcurrentModificationException;
     * observers whose listener was collected are removed afterwards, and an exception from one
     * listener does not stop the rest.
     */
    public static void notifyChange(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        ArrayList<ConfigObserver> toNotify = new ArrayList<>();
        ArrayList<ConfigObserver> toRemove = new ArrayList<>();
        synchronized (observers) {
            Iterator<ConfigObserver> iterator = observers.iterator();
            while (iterator.hasNext()) {
                ConfigObserver observer = iterator.next();
                if (key.equals(observer.key)) {
                    toNotify.add(observer);
                    if (observer.listenerRef.get() == null) {
                        toRemove.add(observer);
                    }
                }
            }
        }
        for (ConfigObserver c : toNotify) {
            try {
                ConfigListener listener = c.listenerRef.get();
                if (listener == null) {
                    toRemove.add(c);
                    continue;
                }
                listener.onChange(c.key);
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
        }
        synchronized (observers) {
            for (ConfigObserver c : toRemove) {
                observers.remove(c);
            }
        }
    }

    /**
     * The listener is held only through a WeakReference, so the caller must keep a strong
     * reference or it is dropped at the next notifyChange for the key; adding the same listener
     * twice gives two callbacks.
     */
    public static void addObserver(String key, ConfigListener listener) {
        if (TextUtils.isEmpty(key) || listener == null) {
            return;
        }
        ConfigObserver c = new ConfigObserver(key, listener);
        // add
        synchronized (observers) {
            observers.add(c);
        }
    }

    /**
     * 更新内存 如果 force = true, 则全部更新
     *
     * @param configs new config
     * @param force   force update
     */
    public static void updateCache(HashMap<String, String> configs, final boolean force) {
        // Collects the old keys plus the new ones so that keys removed by a forced update are
        // notified too; e.g. memory {a,b} forced with {b,c} leaves {b,c} and notifies a, b and c.
        final HashSet<String> keys = new HashSet<>();
        System.out.println("初始化：updateCache " + force);
        synchronized (memoryConfig) {
            // After the first load only forced calls change anything, and an ignored call sends no
            // notifications.
            if (cacheLoaded && !force) {
                return;
            }
            // all keys
            keys.addAll(memoryConfig.keySet());
            if (force) {
                memoryConfig.clear();
            }
            if (configs != null) {
                keys.addAll(configs.keySet());
                // put all if force
                for (Object iteratorItem : configs.entrySet()) {
                    Map.Entry entry = (Map.Entry) iteratorItem;
                    // An unforced update never overwrites a key already in memory, such as one set
                    // by putString2.
                    if (!force && memoryConfig.containsKey(entry.getKey())) {
                        continue;
                    }
                    memoryConfig.put((String) entry.getKey(),
                            (String) entry.getValue());
                    System.out.println("初始化：" + "key=" + (String) entry.getKey() + " value=" + (String) entry.getValue());
                }
            }
            cacheLoaded = true;
        }
        // notify all
        ThreadBus.postToBus(new Runnable() {

            @Override
            public void run() {
                // Notifications run later on the ThreadBus, outside the memoryConfig lock, and
                // include keys whose value did not change; the keys set is not touched again after
                // posting.
                Iterator<String> iterator = keys.iterator();
                while (iterator.hasNext()) {
                    notifyChange(iterator.next());
                }
            }
        });
    }

    /**
     * @param key          key
     * @param defaultValue default value if no such key
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        // Only "true" in any letter case gives true; any other non-empty text, such as "1" or
        // "yes", gives false, and an absent or empty value keeps defaultValue.
        boolean result = defaultValue;
        String value = getString(key, null);
        try {
            if (!TextUtils.isEmpty(value)) {
                if (value.equalsIgnoreCase("true")) {
                    result = true;
                } else {
                    result = false;
                }
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        return result;
    }

    /**
     * Unlike getString it falls back to persistedConfig rather than defaultConfig and returns null
     * when neither map holds the key, so built-in defaults are never returned here.
     */
    public static String getValue(String key) {
        synchronized (memoryConfig) {
            if (memoryConfig.containsKey(key)) {
                return memoryConfig.get(key);
            }
        }
        synchronized (persistedConfig) {
            if (persistedConfig.containsKey(key)) {
                return persistedConfig.get(key);
            }
        }
        return null;
    }

    /**
     * Writes memory only: nothing is persisted or notified, a null value is stored as the text
     * "null" by String.valueOf(Object), and a later forced updateCache erases it.
     */
    public static void putString2(String key, String value) {
        try {
            synchronized (memoryConfig) {
                memoryConfig.put(key, String.valueOf(value));
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * Stored as "true" or "false", which getBoolean reads back; it has the same memory-only limits
     * as putString2.
     */
    public static void putBoolean(String key, boolean value) {
        try {
            synchronized (memoryConfig) {
                memoryConfig.put(key, String.valueOf(value));
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    public interface ConfigListener {
        void onChange(String key);

    }

    /**
     * Pairs one key with a weakly held listener; addObserver never creates one with an empty key
     * or a null listener.
     */
    public static class ConfigObserver {
        public WeakReference<ConfigListener> listenerRef;
        public String key;

        public ConfigObserver(String key, ConfigListener listener) {
            this.key = key;
            listenerRef = new WeakReference<>(listener);
        }
    }
}
