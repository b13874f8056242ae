/*
 * Listens to Fresco image loads and reports the final image's width and height to an optional
 * OnControllerListener. Failures are only logged through FLog and intermediate images only through
 * LogTools, so the listener hears nothing in those cases.
 */
package com.dalvorio.discuss.weight;

import android.graphics.drawable.Animatable;

import androidx.annotation.Nullable;

import com.dalvorio.discuss.tools.LogTools;
import com.facebook.common.logging.FLog;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.image.ImageInfo;

/**
 * @ClassName FrescoImageController
 * @Description 用于监听图片加载时的消息
 */
public class FrescoImageController extends BaseControllerListener<ImageInfo> {

    private OnControllerListener onControllerListener;

    public FrescoImageController(OnControllerListener onControllerListener) {
        this.onControllerListener = onControllerListener;
    }

    @Override
    public void onFailure(String id, Throwable throwable) {
        // The listener is not told of a failure, so a caller waiting on onFinish gets no call for
        // this load.
        FLog.e(getClass(), throwable, "Error loading %s", id);
    }

    @Override
    public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
        // Without image info there is no size to report, so the listener is skipped.
        if (imageInfo == null) {
            return;
        }
        int height = imageInfo.getHeight();
        int width = imageInfo.getWidth();
        // Passes width first, then height, matching onFinish(w, h).
        if (onControllerListener != null) {
            onControllerListener.onFinish(width, height);
        }
    }

    @Override
    public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
        LogTools.log("Intermediate image received");
    }

    public interface OnControllerListener {
        void onFinish(int w, int h);
    }
}
