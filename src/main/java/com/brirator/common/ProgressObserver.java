/*
 * Observer base for uploads: subclasses supply onNext and updateProgress, while the stubs here
 * ignore the subscription and completion.
 */
package com.brirator.common;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * 带进度的上传结果：updateProgress(已上传, 总大小)，onNext 的值为是否成功
 */
public abstract class ProgressObserver implements Observer<Object> {

    public abstract void updateProgress(long readLength, long countLength);

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onError(Throwable e) {
        // Errors are only printed, not passed on.
        e.printStackTrace();
    }

    @Override
    public void onComplete() {
    }
}
