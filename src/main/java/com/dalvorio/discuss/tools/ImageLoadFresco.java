/*
 * Loads an image into a SimpleDraweeView with Fresco, using options gathered in an
 * ImageLoadBuilder. The constructor does all the work. It builds an ImageRequest with the
 * builder's resize options and a controller for that request, with an optional low-resolution
 * preview. setViewPerformance adds a drawee hierarchy with the scale type, placeholder, progress,
 * retry, failure and background images and rounding. The constructor then fetches the decoded
 * image for a bitmap subscriber if one was given, and finally installs the hierarchy and
 * controller on the view.
 */
package com.dalvorio.discuss.tools;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.drawee.drawable.AutoRotateDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class ImageLoadFresco {

    private static final String TAG = "ImageLoadFresco";
    private Context mContext;
    private SimpleDraweeView mSimpleDraweeView;

    /**
     * Package-private, so instances come only from code in this package; creating one starts the
     * load at once.
     */
    ImageLoadFresco(ImageLoadBuilder frescoBuilder) {
        mContext = frescoBuilder.mContext;
        mSimpleDraweeView = frescoBuilder.mSimpleDraweeView;

        //根据新的ImagePerformance和ResizeOptions来构建新的ImageRequest
        //ResizeOptions包含图片宽高(单位像素)
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(frescoBuilder.mUrl))
                .setResizeOptions(frescoBuilder.mResizeOptions)
                .build();

        //设置DraweeController
        //如果有旋转/点击事件等，需要设置不同的DraweeController
        GenericDraweeHierarchyBuilder hierarchyBuilder = new GenericDraweeHierarchyBuilder(mContext.getResources());
        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                .setImageRequest(imageRequest);

        if (frescoBuilder.mUrlLow!=null){
            // The low-res request is shown while the full request loads, and it is skipped when
            // mUrlLow is null.
            controllerBuilder.setLowResImageRequest(ImageRequest.fromUri(frescoBuilder.mUrlLow));
        }

        // Must run before build() because it may turn on tap-to-retry in the controller builder.
        setViewPerformance(frescoBuilder, hierarchyBuilder, controllerBuilder);
        if (frescoBuilder.mControllerListener != null) {
            controllerBuilder.setControllerListener(frescoBuilder.mControllerListener);
        }

        DraweeController controller = controllerBuilder.build();

        //设置DataSubscriber进行图片的Callback
        if (frescoBuilder.mBitmapDataSubscriber != null) {
            // A second, separate pipeline fetch of the same request. It gives the decoded image to
            // the subscriber on the calling thread through CallerThreadExecutor, apart from what
            // the view shows.
            Fresco.getImagePipeline().fetchDecodedImage(imageRequest, mSimpleDraweeView.getContext())
                    .subscribe(frescoBuilder.mBitmapDataSubscriber, CallerThreadExecutor.getInstance());
        }

        mSimpleDraweeView.setHierarchy(hierarchyBuilder.build());
        mSimpleDraweeView.setController(controller);
    }

    private void setViewPerformance(ImageLoadBuilder frescoBuilder, GenericDraweeHierarchyBuilder hierarchyBuilder,
                                    PipelineDraweeControllerBuilder controllerBuilder) {
        hierarchyBuilder.setActualImageScaleType(frescoBuilder.mActualImageScaleType);
        // With FOCUS_CROP, the focus point (0, 0) is the top-left corner, so cropping keeps the
        // top-left area of the image.
        if (frescoBuilder.mActualImageScaleType == ScalingUtils.ScaleType.FOCUS_CROP) {
            hierarchyBuilder.setActualImageFocusPoint(new PointF(0, 0));
        }

        if (frescoBuilder.mPlaceHolderImage != null) {
            hierarchyBuilder.setPlaceholderImage(frescoBuilder.mPlaceHolderImage, ScalingUtils.ScaleType.CENTER);
        }

        if (frescoBuilder.mProgressBarImage != null) {
            // Wraps the progress image so that it spins without stopping, at 2000 ms per full
            // turn.
            hierarchyBuilder.setProgressBarImage(new AutoRotateDrawable(frescoBuilder.mProgressBarImage, 2000));
        }

        if (frescoBuilder.mRetryImage != null) {
            // Fresco shows a retry image only when tap-to-retry is on, so both are set together.
            controllerBuilder.setTapToRetryEnabled(true);
            hierarchyBuilder.setRetryImage(frescoBuilder.mRetryImage);
        }

        if (frescoBuilder.mFailureImage != null) {
            hierarchyBuilder.setFailureImage(frescoBuilder.mFailureImage);
        }

        if (frescoBuilder.mBackgroundImage != null) {
            hierarchyBuilder.setBackground(frescoBuilder.mBackgroundImage);
        }

        // Circle rounding, with a white border 2 pixels wide when mIsBorder is set.
        if (frescoBuilder.mIsCircle) {
            if (frescoBuilder.mIsBorder) {
                hierarchyBuilder.setRoundingParams(RoundingParams.asCircle()
                        .setBorder(Color.WHITE, 2f));
            } else {
                hierarchyBuilder.setRoundingParams(RoundingParams.asCircle());
            }
        }

        // Applied after the circle check, so when both flags are set the corner radius replaces
        // the circle rounding.
        if (frescoBuilder.mIsRadius) {
            hierarchyBuilder.setRoundingParams(RoundingParams.fromCornersRadius(frescoBuilder.mRadius));
        }
    }
}
