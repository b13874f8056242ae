/*
 * Thin wrappers that encode bytes to a Base64 string and decode it back through
 * android.util.Base64.
 */
package com.dranemex.core.internal;

import android.util.Base64;

/**
 * Base64 for the SDK's request envelopes; flags as in android.util.Base64.
 */
public class Base64Util {

    public static String encode(byte[] data, int flags) {
        return Base64.encodeToString(data, flags);
    }

    public static byte[] decode(String data, int flags) {
        return Base64.decode(data, flags);
    }
}
