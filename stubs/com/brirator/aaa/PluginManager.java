// Stand-in for the ad SDK wrapper's plug-in manager: it keeps the application for the stand-in plug-in.
package com.brirator.aaa;

import android.app.Application;

public final class PluginManager {
    private static final PluginManager INSTANCE = new PluginManager();
    private Application application;

    public static PluginManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        this.application = application;
    }
}
