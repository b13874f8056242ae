/*
 * One backed-up file path; getUserFiles returns a list of these.
 */
package com.dalvorio.baseapplication.been.account;

/**
 * 用户上传的数据文件
 */
public class UploadUserDateResult {
    private String filePath;

    public String getFilePath() {
        return filePath;
    }
}
