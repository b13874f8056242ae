/*
 * Callbacks for a cloud file operation: start, progress as done out of total, each result, an
 * error, and completion.
 */
package com.brirator.aaa;

/**
 * 云端文件操作的进度与结果
 */
public interface CloudFileCallback {
    void updateProgress(long progress, long total);

    void onStart();

    void onNext(Object obj);

    void onError(Throwable e);

    void onComplete();
}
