/*
 * Read-only storage settings returned by getTencentYunConfig for a given type: app id, bucket name
 * and key pair, with getters only.
 */
package com.dalvorio.baseapplication.been.account;

/**
 * 腾讯云存储配置
 */
public class TencentYunConfig {
    private String appId;
    private String bucketName;
    private String secretId;
    private String secretKey;

    public String getAppId() {
        return appId;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getSecretId() {
        return secretId;
    }

    public String getSecretKey() {
        return secretKey;
    }
}
