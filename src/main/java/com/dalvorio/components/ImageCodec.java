/*
 * Both methods decode base64 with Base64.DEFAULT, and text that is not valid base64 makes
 * Base64.decode throw IllegalArgumentException.
 */
package com.dalvorio.components;

import android.util.Base64;

/** Decodes the base64 text of images embedded in books (FB2 binaries, data: urls). */
public class ImageCodec {

    public static byte[] decodeBase64(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }

    public static byte[] decode(String data) {
        return decodeBase64(data);
    }
}
