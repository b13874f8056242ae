package com.dranemex.core.internal;

import java.util.UUID;

/**
 * Device and app helpers of the SDK.
 */
public class DeviceUtil {

    /**
     * A new random id, without dashes.
     */
    public static String createUuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
