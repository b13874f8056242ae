package com.dalvorio.discuss.weight;

import android.graphics.drawable.Animatable;

import androidx.annotation.Nullable;

import com.dalvorio.discuss.tools.LogTools;
import com.brirator.aaa.gx;
import com.brirator.aaa.hu;
import com.brirator.aaa.i30;

/**
 * @ClassName FrescoImageController
 * @Description 用于监听图片加载时的消息
 */
public class FrescoImageController extends gx<i30> {

    private OnControllerListener onControllerListener;

    public FrescoImageController(OnControllerListener onControllerListener) {
        this.onControllerListener = onControllerListener;
    }

    @Override
    public void onFailure(String id, Throwable throwable) {
        // Failures are only logged, so the listener gets no onFinish call for a failed load.
        hu.t(getClass(), throwable, "Error loading %s", id);
    }

    @Override
    public void onFinalImageSet(String id, @Nullable i30 imageInfo, @Nullable Animatable anim) {
        // Without image info there is no size to report, so the listener is not called.
        if (imageInfo == null) {
            return;
        }
        int height = imageInfo.getHeight();
        int width = imageInfo.getWidth();
        if (onControllerListener != null) {
            onControllerListener.onFinish(width, height);
        }
    }

    @Override
    public void onIntermediateImageSet(String id, @Nullable i30 imageInfo) {
        LogTools.log("Intermediate image received");
    }

    public interface OnControllerListener {
        void onFinish(int w, int h);
    }
}
