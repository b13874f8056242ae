// Stand-in for Tencent COS (object storage, legacy v4 Android SDK; an outside service): an upload of a local file.
package com.tencent.cos.model;

public class PutObjectRequest extends COSRequest {
    private String srcPath, insertOnly;

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public String getSrcPath() {
        return srcPath;
    }

    /** "1": an existing object of the same path is not overwritten. */
    public void setInsertOnly(String insertOnly) {
        this.insertOnly = insertOnly;
    }

    public String getInsertOnly() {
        return insertOnly;
    }
}
