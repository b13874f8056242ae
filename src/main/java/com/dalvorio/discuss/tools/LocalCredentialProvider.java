/*
 * getSign builds the request text from the app, bucket and key ids and passes it to encrypt, which
 * signs it with the secretKey field inherited from AbsCredentialProvider.
 */
package com.dalvorio.discuss.tools;

import android.util.Base64;

import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 在本机为对象存储的请求签名：签名原文 a=appId&b=bucket&k=secretId&e=过期时间&t=现在&r=随机数&f=文件（f 为空时是多次有效签名），
 * 用 secretKey 做 HMAC-SHA1，结果为 Base64(摘要 + 原文)
 */
public class LocalCredentialProvider extends AbsCredentialProvider {

    public LocalCredentialProvider(String secretKey) {
        super(secretKey);
    }

    public String getSign(String appId, String bucket, String secretId, String fileId, int expiredSeconds) {
        long now = System.currentTimeMillis() / 1000;
        // With fileId null, e is now plus expiredSeconds (now 1000 + 3600 gives 4600) and f is
        // empty; with a fileId, e is 0. r comes from a new Random on each call, so two signs made
        // in the same second still differ.
        String plain = "a=" + appId + "&b=" + bucket + "&k=" + secretId + "&e=" + (fileId == null ? now + expiredSeconds : 0)
                + "&t=" + now + "&r=" + Math.abs(new Random().nextInt()) + "&f=" + (fileId == null ? "" : fileId);
        return encrypt(plain);
    }

    @Override
    protected String encrypt(String endCodeStr) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA1"));
            byte[] digest = mac.doFinal(endCodeStr.getBytes("UTF-8"));
            // The decoded output is the 20-byte SHA-1 digest followed by the UTF-8 plain text
            // itself.
            byte[] plain = endCodeStr.getBytes("UTF-8");
            byte[] all = new byte[digest.length + plain.length];
            System.arraycopy(digest, 0, all, 0, digest.length);
            System.arraycopy(plain, 0, all, digest.length, plain.length);
            // NO_WRAP keeps the whole Base64 string on one line with no newlines.
            return Base64.encodeToString(all, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, such as a missing algorithm or a null key, yields an empty string
            // instead of an exception.
            return "";
        }
    }
}
