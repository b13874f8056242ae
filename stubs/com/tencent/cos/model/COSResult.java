// Stand-in for Tencent COS (object storage, legacy v4 Android SDK; an outside service): a result (code 0 is success).
package com.tencent.cos.model;

public class COSResult {
    public int code;
    public String msg;
}
