/*
 * SdkStrategy that returns the application given to its constructor as its only setting.
 */
package com.brirator.wrapper.strategy;

import android.app.Application;

/**
 * 默认策略：只提供应用本身
 */
public class DefaultStrategy implements SdkStrategy {
    private final Application application;

    public DefaultStrategy(Application application) {
        this.application = application;
    }

    @Override
    public Application getApplication() {
        return application;
    }
}
