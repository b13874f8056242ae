// Stand-in for Tencent COS (object storage, legacy v4 Android SDK; an outside service): the client's settings.
package com.tencent.cos;

public class COSConfig {
    private String endPoint;

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public String getEndPoint() {
        return endPoint;
    }
}
