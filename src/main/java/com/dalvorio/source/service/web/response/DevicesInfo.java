/*
 * Fills three fields through setters. They have no getters, so only a reflective JSON writer reads
 * them, and their names become the keys the page sees.
 */
package com.dalvorio.source.service.web.response;

/**
 * The phone's language and the app's version, as /getDevices gives them.
 */
public class DevicesInfo {
    String language;

    String versionName;

    int versionCode;

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
