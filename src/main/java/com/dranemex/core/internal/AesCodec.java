/*
 * Encrypts and decrypts data with AES in CBC mode with PKCS5 padding, and carries the ciphertext
 * as URL-encoded Base64 text. Every call builds the key from the MD5 hex of appId joined with
 * appKey, and builds the IV from the third string, padded or cut to 16 bytes. The overloads
 * without credentials take all three from SdkInfo and use appSecret as the IV source. encryptBytes
 * and decrypt/decryptToBytes mirror each other, so text made by one with the same three strings is
 * read back by the other. Failures inside the digest or the cipher are swallowed and come back as
 * null.
 */
package com.dranemex.core.internal;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCodec {
    /**
     * Bytes are taken with the platform default charset, and decrypt(String) rebuilds the String
     * with that same default, so both ends must run with the same charset.
     */
    public static String encrypt(String plaintext) throws UnsupportedEncodingException {
        return encryptBytes(plaintext.getBytes(), SdkInfo.appId, SdkInfo.appKey, SdkInfo.appSecret);
    }

    /**
     * Each byte is masked to 0..255 so that negative bytes do not format as ffffffxx, and a single
     * digit gets a leading zero. For example 0x0A gives "0A" and 0xF3 gives "F3", so the output
     * always has two uppercase characters per byte.
     */
    public static String toHex(byte[] md5) {
        if (md5 == null) return null;
        String digest = "";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < md5.length; i++) {
            digest = Integer.toHexString(md5[i] & 0xFF);
            if (digest.length() == 1) digest = "0" + digest;
            sb.append(digest.toUpperCase());
        }
        return sb.toString();
    }

    public static String encryptBytes(byte[] rawBytes, String appId, String appKey, String iv) throws UnsupportedEncodingException {
        // A null or empty input or key gives null instead of an exception, while an empty IV
        // string is allowed.
        if (rawBytes == null || appKey == null || rawBytes.length == 0 || appKey.isEmpty()) {
            return null;
        }
        byte[] encrypted = aesEncrypt(rawBytes, appId, appKey, iv);
        if (encrypted == null) return null;
        // The Base64 text is URL-encoded, so '+', '/' and '=' become percent escapes; decrypt
        // undoes the URL encoding first and the Base64 second.
        return URLEncoder.encode(Base64Util.encode(encrypted, 0), "UTF-8");
    }

    public static byte[] decryptToBytes(String encoded, String appId, String appKey, String iv) throws UnsupportedEncodingException {
        if (encoded == null || appKey == null || encoded.isEmpty() || appKey.isEmpty()) return null;
        byte[] resp = Base64Util.decode(URLDecoder.decode(encoded, "UTF-8"), 0);
        byte[] decrypted = aesDecrypt(resp, appId, appKey, iv);
        if (decrypted == null) return null;
        return decrypted;
    }

    public static String decrypt(String encoded) throws UnsupportedEncodingException {
        return decrypt(encoded, SdkInfo.appId, SdkInfo.appKey, SdkInfo.appSecret);
    }

    public static String decrypt(String encoded, String appId, String appKey, String iv) throws UnsupportedEncodingException {
        if (encoded == null || appKey == null || encoded.isEmpty() || appKey.isEmpty()) return null;
        byte[] resp = Base64Util.decode(URLDecoder.decode(encoded, "UTF-8"), 0);
        byte[] decrypted = aesDecrypt(resp, appId, appKey, iv);
        if (decrypted == null) return null;
        // Uses the platform default charset, which matches the one used by encrypt.
        return new String(decrypted);
    }

    public static byte[] aesDecrypt(byte[] encrypted, String appId, String appKey, String iv) {
        try {
            IvParameterSpec ivSpec = null;
            if (iv != null && !iv.isEmpty()) {
                ivSpec = new IvParameterSpec(ivFromKey(iv));
            }
            // The AES key is the second half of the hex MD5 of appId + appKey
            String tmpKey = md5Hex(appId + appKey);
            if (tmpKey == null) return null;
            byte[] raw = tmpKey.getBytes("utf-8");
            // md5Hex gives 32 hex characters, so raw holds 32 ASCII bytes and the key is bytes
            // 16..31, which makes a 16-byte AES-128 key. The key is the hex text itself, not the
            // digest bytes.
            SecretKeySpec skeySpec = new SecretKeySpec(raw, raw.length / 2, raw.length / 2, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            if (ivSpec != null) {
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            }
            // Any cipher failure comes back as null through the catch below: a wrong key or IV
            // that breaks the padding, or input whose length is not a multiple of 16 bytes.
            return cipher.doFinal(encrypted);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Returns 32 uppercase hex characters of MD5 over the UTF-8 bytes. Null input throws inside
     * the try, so the result is null.
     */
    public static String md5Hex(String appKey) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] md5 = md.digest(appKey.getBytes("utf-8"));
            if (md5 != null) {
                return toHex(md5);
            }
        } catch (Throwable e) {
        }
        return null;
    }

    public static byte[] aesEncrypt(byte[] rawData, String appId, String appKey, String iv) {
        try {
            IvParameterSpec ivSpec = null;
            if (iv != null && !iv.isEmpty()) {
                ivSpec = new IvParameterSpec(ivFromKey(iv));
            }
            // The AES key is the second half of the hex MD5 of appId + appKey
            String tmpKey = md5Hex(appId + appKey);
            if (tmpKey == null) return null;
            byte[] raw = tmpKey.getBytes("utf-8");
            // Uses the same derivation as aesDecrypt, so equal appId, appKey and IV strings give
            // the same key and IV on both sides.
            SecretKeySpec skeySpec = new SecretKeySpec(raw, raw.length / 2, raw.length / 2, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            if (ivSpec != null) {
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            }
            return cipher.doFinal(rawData);
        } catch (Throwable e) {
            return null;
        }
    }

    public static byte[] ivFromKey(String iv) {
        if (iv == null || iv.isEmpty()) return null;
        byte[] ivBytes = null;
        try {
            // Arrays.copyOf always yields exactly 16 bytes, the AES block size. A 5-byte IV string
            // gets 11 zero bytes added, and a 20-byte one loses its last 4.
            ivBytes = Arrays.copyOf(iv.getBytes("utf-8"), 16);
        } catch (Throwable e) {
        }
        return ivBytes;
    }
}
