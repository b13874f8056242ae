/*
 * Settings for when the launcher ad runs, with a JSON round trip. fromJson overwrites only the
 * keys present in the object, and toJson writes every flag but writes dspcfg only when it has
 * entries. JSON errors escape unchecked through sneakyThrow.
 */
package com.rentetro.ads;

import org.json.JSONArray;
import org.json.JSONObject;

public class LauncherConfig {
    /** 是否屏幕关掉时展示启动广告 */
    public boolean screenOffRun = false;
    /** 是否屏幕点亮时展示启动广告 */
    public boolean screenOnRun = false;
    /** 是否解锁时展示启动广告 */
    public boolean unlockRun = false;
    /** 是否仅在wifi下运行 */
    public boolean onlyWifi = false;
    /** 启动广告的dsp id */
    public int[] dspcfg;
    /** 启动广告延迟时间 */
    public long startLauncherDelay = 0;

    public void fromJson(JSONObject obj) {
        try {
            // Missing keys leave the current values in place, so the object can be updated with a
            // partial JSON object.
            if (obj.has("screenOffRun")) {
                this.screenOffRun = obj.getBoolean("screenOffRun");
            }
            if (obj.has("screenOnRun")) {
                this.screenOnRun = obj.getBoolean("screenOnRun");
            }
            if (obj.has("unlockRun")) {
                this.unlockRun = obj.getBoolean("unlockRun");
            }
            if (obj.has("onlyWifi")) {
                this.onlyWifi = obj.getBoolean("onlyWifi");
            }
            if (obj.has("startLauncherDelay")) {
                this.startLauncherDelay = obj.getLong("startLauncherDelay");
            }
            if (obj.has("dspcfg")) {
                JSONArray jsonArray = obj.getJSONArray("dspcfg");
                // An empty dspcfg array leaves the previous array unchanged rather than clearing
                // it.
                if (jsonArray != null && jsonArray.length() > 0) {
                    int length = jsonArray.length();
                    this.dspcfg = new int[length];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        int dspid = jsonArray.getInt(i);
                        this.dspcfg[i] = dspid;
                    }
                }
            }
        } catch (Throwable e) {
            // JSONException is rethrown unchecked, so neither method needs a throws clause.
            throw sneakyThrow(e);
        }
    }

    public void toJson(JSONObject json) {
        try {
            json.put("screenOffRun", screenOffRun);
            json.put("screenOnRun", screenOnRun);
            json.put("unlockRun", unlockRun);
            json.put("onlyWifi", onlyWifi);
            json.put("startLauncherDelay", startLauncherDelay);
            // A null or empty dspcfg is left out, so reading this JSON back keeps whatever dspcfg
            // the reader already had.
            if (dspcfg != null && dspcfg.length > 0) {
                JSONArray array = new JSONArray();
                for (int i = 0; i < dspcfg.length; i++) {
                    int o = dspcfg[i];
                    array.put(o);
                }
                json.put("dspcfg", array);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public String toString() {
        try {
            JSONObject json = new JSONObject();
            toJson(json);
            return json.toString();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Used only when building the JSON fails.
        return super.toString();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
