/*
 * Abstract callbacks that report an upload's success, its failure or an integer progress value.
 */
package com.dalvorio.discuss.tools;

public abstract class UploadListener {

    // 上传成功
    public abstract void onSuccess(String requestUrl, String updateTxt);
    // 上传失败
    public abstract void onFailed();
    // 上传进度
    public abstract void onProgress(int progress);
}
