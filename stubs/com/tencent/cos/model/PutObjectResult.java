// Stand-in for Tencent COS (object storage, legacy v4 Android SDK; an outside service): where an uploaded file is.
package com.tencent.cos.model;

public class PutObjectResult extends COSResult {
    public String access_url, resource_path, url;
}
