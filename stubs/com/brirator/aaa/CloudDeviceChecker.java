// Stand-in for the ad SDK wrapper's cloud-test-device probe: this host is never a cloud test device, so ads go through the normal (no-ad) path.
package com.brirator.aaa;

import android.content.Context;

public final class CloudDeviceChecker {

    public static boolean isCloudDevice(Context context) {
        return false;
    }
}
