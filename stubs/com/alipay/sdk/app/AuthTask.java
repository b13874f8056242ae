// Stand-in for the Alipay SDK's AuthTask (sign-in through the Alipay app), which no registry serves: Alipay cannot be reached on this host.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.Map;

/**
 * Asks the Alipay app for an authorization code. There is no Alipay app here, so every request ends
 * as the SDK ends it when the app is missing: status 4000, nothing authorized.
 */
public class AuthTask {
    public AuthTask(Activity activity) {
    }

    /**
     * Unlike the SDK, this starts no authorization and ignores both arguments.
     */
    public synchronized Map<String, String> authV2(String authInfo, boolean showLoading) {
        return PayTask.notInstalled();
    }
}
