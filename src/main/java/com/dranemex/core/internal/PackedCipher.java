/*
 * Builds and parses a packed text envelope around AesCodec encryption, with an optional
 * compression step through DeviceUtil and an optional JSON step when unpacking. Packing encrypts
 * the bytes and puts appId and a 10-digit CRC32 of the plaintext in front. It then Base64-encodes
 * that, interleaves the result with its MD5 hex and URL-encodes it. Unpacking runs the steps
 * backwards: splitPacked URL-decodes, checkAndUnmix checks the MD5 blocks, Base64 decoding exposes
 * id, CRC and ciphertext, and decryptChecked verifies the CRC after decryption. The convenience
 * overloads supply SdkInfo credentials, and the compressed variants compress before packing and
 * decompress after unpacking.
 */
package com.dranemex.core.internal;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.zip.CRC32;

import org.json.JSONObject;

public class PackedCipher {
    public static long crc32(byte[] raw) {
        CRC32 crc32 = new CRC32();
        crc32.update(raw);
        return crc32.getValue();
    }

    public static InputStream encryptStream(ByteArrayOutputStream raw) throws Exception {
        String encrypted = packString(SdkInfo.appId, SdkInfo.appKey, SdkInfo.appSecret, raw.toByteArray());
        // The packed result is URL-encoded ASCII text, so its UTF-8 bytes match its characters one
        // for one.
        ByteArrayInputStream bais = new ByteArrayInputStream(encrypted.getBytes("utf-8"));
        return bais;
    }

    public static InputStream encryptStream(String raw) throws Exception {
        String encrypted = packString(SdkInfo.appId, SdkInfo.appKey, SdkInfo.appSecret, raw
                .getBytes());
        ByteArrayInputStream bais = new ByteArrayInputStream(encrypted.getBytes("utf-8"));
        return bais;
    }

    /**
     * Keeps only the digits of raw, then pads with leading zeros or cuts to count digits. For
     * example, (10, "12345") gives "0000012345" and (3, "12345") gives "123"; null or empty raw
     * gives null.
     */
    public static String fixDigits(int count, String raw) {
        if (TextUtils.isEmpty(raw)) return null;
        String onlyDigits = raw.replaceAll("\\D", "");
        int crcLen = onlyDigits.length();
        int dif = Math.abs(crcLen - count);
        if (count >= crcLen) {
            for (int i = 0; i < dif; i++) {
                onlyDigits = "0" + onlyDigits;
            }
        } else {
            onlyDigits = onlyDigits.substring(0, count);
        }
        return onlyDigits;
    }

    // Alternates 8-character blocks of str2 and str1 over the first 32 characters, then appends the rest of str2
    public static String interleave(String str1, String str2) throws Exception {
        // With str1 as the 32-character MD5 hex, the output is 32 characters longer than str2. The
        // payload fills characters 0-7, 16-23, 32-39 and 48-55, and the MD5 fills the blocks
        // between them, which is the even/odd split that checkAndUnmix reads.
        if (TextUtils.isEmpty(str1) || TextUtils.isEmpty(str2) || str1.length() < 32 || str2.length() < 32)
            throw new Exception("unvalid input params");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            builder.append(str2.substring(i * 8, (i + 1) * 8));
            builder.append(str1.substring(i * 8, (i + 1) * 8));
        }
        builder.append(str2.substring(32, str2.length()));
        return builder.toString();
    }

    public static String unpackString(String appId, String appKey, String iv, String raw) throws Exception {
        String[] codes = splitPacked(raw);
        // Decryption uses the id found in the packet (codes[0]) together with the given key and
        // IV, and checks the result against the CRC in codes[1].
        return new String(decryptChecked(codes[0], appKey, iv, codes[2], codes[1]));
    }

    public static String packString(String appId, String appKey, String iv, byte[] raw) throws Exception {
        String encrypted = AesCodec.encryptBytes(raw, appId, appKey, iv);
        long crc = crc32(raw);
        // appId, 10-digit CRC32 of the plaintext and the encrypted data, Base64-encoded and mixed with its MD5
        String realCrc = appId + fixDigits(10, String.valueOf(crc)) + encrypted;
        // encrypted is already URL-encoded Base64; it stays that way inside the payload and is
        // URL-decoded again by decryptToBytes after splitPacked pulls it out.
        String payload = Base64Util.encode(realCrc.getBytes(), 0);
        String md5 = AesCodec.md5Hex(payload);
        // interleave throws unless the payload has at least 32 characters.
        String interleaved = interleave(md5, payload);
        return URLEncoder.encode(interleaved, "UTF-8");
    }

    public static byte[] decryptChecked(String appId, String appKey, String iv, String b64, String rawCrc) throws Exception {
        byte[] decryptedByte = AesCodec.decryptToBytes(b64, appId, appKey, iv);
        // The CRC covers the decrypted bytes, which are the bytes handed to packString (the
        // compressed bytes for the compressed variants). A body that decrypts to anything else
        // fails here.
        long innerCrc = crc32(decryptedByte);
        // parseLong accepts the leading zeros from fixDigits, so "0305419896" parses to 305419896.
        long originCrc = Long.parseLong(rawCrc);
        if (innerCrc != originCrc) {
            throw new Exception("crc32 check failed");
        }
        return decryptedByte;
    }

    public static InputStream encryptCompressedStream(ByteArrayOutputStream raw) throws Exception {
        // Compression happens before encryption, so unpackCompressed must decrypt first and
        // decompress after.
        ByteArrayOutputStream compressed = DeviceUtil.compress(raw.toByteArray());
        return encryptStream(compressed);
    }

    public static InputStream encryptCompressedStream(String raw) throws Exception {
        ByteArrayOutputStream compressed = DeviceUtil.compress(raw.getBytes());
        return encryptStream(compressed);
    }

    public static byte[] unpackBytes(String appId, String appKey, String iv, String raw) throws Exception {
        String[] codes = splitPacked(raw);
        return decryptChecked(codes[0], appKey, iv, codes[2], codes[1]);
    }

    public static String packText(String raw) throws Exception {
        return packString(SdkInfo.appId, SdkInfo.appKey, SdkInfo.appSecret, raw.getBytes());
    }

    public static JSONObject unpackTextToJson(ByteArrayOutputStream raw) throws Exception {
        return new JSONObject(unpackText(raw));
    }

    public static String packCompressed(String raw) throws Exception {
        ByteArrayOutputStream compressed = DeviceUtil.compress(raw.getBytes());
        String encrypted = packString(SdkInfo.appId, SdkInfo.appKey, SdkInfo.appSecret, compressed.toByteArray());
        return encrypted;
    }

    public static JSONObject unpackCompressedToJson(ByteArrayOutputStream raw) throws Exception {
        return new JSONObject(unpackCompressed(raw));
    }

    public static String unpackText(ByteArrayOutputStream raw) throws Exception {
        byte[] bytes = raw.toByteArray();
        // An empty stream gives null instead of an exception.
        if (null != bytes && (bytes.length > 0)) {
            String utf8 = new String(bytes, "utf-8");
            return unpackString(SdkInfo.appId, SdkInfo.appKey, SdkInfo.appSecret, utf8);
        }
        return null;
    }

    public static String unpackText(String raw) throws Exception {
        if (null != raw && (raw.length() > 0)) {
            return unpackString(SdkInfo.appId, SdkInfo.appKey, SdkInfo.appSecret, raw);
        }
        return null;
    }

    public static String unpackCompressed(ByteArrayOutputStream raw) throws Exception {
        byte[] bytes = raw.toByteArray();
        if (null != bytes && (bytes.length > 0)) {
            ByteArrayOutputStream decompressed = DeviceUtil.decompress(
                    unpackBytes(SdkInfo.appId, SdkInfo.appKey, SdkInfo.appSecret, new String(bytes, "utf-8")));
            return new String(decompressed.toByteArray(), "utf-8");
        }
        return null;
    }

    public static String unpackCompressed(String raw) throws Exception {
        if (null != raw && (raw.length() > 0)) {
            ByteArrayOutputStream decompressed = DeviceUtil.decompress(
                    unpackBytes(SdkInfo.appId, SdkInfo.appKey, SdkInfo.appSecret, raw));
            return new String(decompressed.toByteArray(), "utf-8");
        }
        return null;
    }

    public static JSONObject jsonOfText(String encrypted) throws Exception {
        String str = unpackText(encrypted);
        // An empty unpacked string gives null instead of a JSON parse error.
        if (null != str && (str.length() > 0)) {
            return new JSONObject(str);
        }
        return null;
    }

    public static JSONObject jsonOfCompressed(String encrypted) throws Exception {
        String str = unpackCompressed(encrypted);
        if (null != str && (str.length() > 0)) {
            return new JSONObject(str);
        }
        return null;
    }

    // Returns {appId (4 chars), CRC32 (10 digits), encrypted data}
    public static String[] splitPacked(String raw) throws Exception {
        String b64data = URLDecoder.decode(raw, "UTF-8");
        String payload = checkAndUnmix(b64data);
        payload = new String(Base64Util.decode(payload, 0));
        // Assumes the appId at the front is four characters long. A payload shorter than 14
        // characters throws StringIndexOutOfBoundsException.
        String appId = payload.substring(0, 4);
        String crc32 = payload.substring(4, 14);
        String rawBase64 = payload.substring(14, payload.length());
        return new String[]{appId, crc32, rawBase64};
    }

    // Separates the MD5 blocks from the payload and verifies the payload against them
    public static String checkAndUnmix(String raw) throws Exception {
        // At least 64 characters are needed: four 8-character payload blocks and four 8-character
        // MD5 blocks. Everything from index 64 on is the payload tail.
        if (TextUtils.isEmpty(raw) || raw.length() < 64)
            throw new Exception("unvalid input params");
        StringBuilder payloadBuilder = new StringBuilder();
        StringBuilder md5Builder = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (i % 2 == 0) {
                payloadBuilder.append(raw.substring(i * 8, (i + 1) * 8));
            } else {
                md5Builder.append(raw.substring(i * 8, (i + 1) * 8));
            }
        }
        payloadBuilder.append(raw.substring(64, raw.length()));
        String payload = payloadBuilder.toString();
        String originMd5 = md5Builder.toString();
        String md5 = AesCodec.md5Hex(payload);
        // md5Hex produces uppercase hex and the comparison ignores case, so lowercase MD5 blocks
        // also pass.
        if (!md5.equalsIgnoreCase(originMd5))
            throw new Exception("md5 check failed");
        return payload;
    }
}
