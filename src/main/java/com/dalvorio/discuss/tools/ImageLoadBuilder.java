/*
 * Holds every setting for one image request in package-private fields and has no methods, so code
 * in the same package fills and reads them directly. The settings are a main and a low-resolution
 * URL, resize options, a controller listener and a bitmap data subscriber, drawables for each
 * display state, and circle, border and radius shaping.
 */
package com.dalvorio.discuss.tools;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;

/** The options ImageLoadFresco loads an image into a SimpleDraweeView with. */
public class ImageLoadBuilder {
    Context mContext;
    SimpleDraweeView mSimpleDraweeView;
    String mUrl;
    String mUrlLow;
    ResizeOptions mResizeOptions;
    ControllerListener<ImageInfo> mControllerListener;
    BaseDataSubscriber<CloseableReference<CloseableImage>> mBitmapDataSubscriber;
    /**
     * CENTER_CROP is the only preset value; every other field stays null, false or 0 until
     * assigned.
     */
    ScalingUtils.ScaleType mActualImageScaleType = ScalingUtils.ScaleType.CENTER_CROP;
    Drawable mPlaceHolderImage, mProgressBarImage, mRetryImage, mFailureImage, mBackgroundImage;
    boolean mIsCircle, mIsBorder, mIsRadius;
    float mRadius;
}
