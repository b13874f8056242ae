/*
 * Strategy interface whose one method supplies the application.
 */
package com.brirator.wrapper.strategy;

import android.app.Application;

/**
 * SDK 策略，见 {@link com.brirator.wrapper.sdk.LySdk#setSdkStrategy(SdkStrategy)}
 */
public interface SdkStrategy {

    Application getApplication();
}
