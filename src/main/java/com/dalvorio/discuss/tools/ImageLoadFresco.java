package com.dalvorio.discuss.tools;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;

import com.facebook.drawee.backends.pipeline.d;
import com.facebook.drawee.backends.pipeline.f;
import com.facebook.drawee.view.SimpleDraweeView;
import com.brirator.aaa.bt;
import com.brirator.aaa.d40;
import com.brirator.aaa.e40;
import com.brirator.aaa.ex;
import com.brirator.aaa.gy;
import com.brirator.aaa.my;
import com.brirator.aaa.ox;
import com.brirator.aaa.py;

public class ImageLoadFresco {

    private static final String TAG = "ImageLoadFresco";
    private Context mContext;
    private SimpleDraweeView mSimpleDraweeView;

    ImageLoadFresco(ImageLoadBuilder frescoBuilder) {
        mContext = frescoBuilder.mContext;
        mSimpleDraweeView = frescoBuilder.mSimpleDraweeView;

        //根据新的ImagePerformance和ResizeOptions来构建新的ImageRequest
        //ResizeOptions包含图片宽高(单位像素)
        d40 imageRequest = e40.u(Uri.parse(frescoBuilder.mUrl))
                .F(frescoBuilder.mResizeOptions)
                .a();

        //设置DraweeController
        //如果有旋转/点击事件等，需要设置不同的DraweeController
        my hierarchyBuilder = new my(mContext.getResources());
        f controllerBuilder = d.j()
                .L(imageRequest);

        if (frescoBuilder.mUrlLow!=null){
            controllerBuilder.N(d40.c(frescoBuilder.mUrlLow));
        }

        setViewPerformance(frescoBuilder, hierarchyBuilder, controllerBuilder);
        if (frescoBuilder.mControllerListener != null) {
            controllerBuilder.G(frescoBuilder.mControllerListener);
        }

        ex controller = controllerBuilder.build();

        //设置DataSubscriber进行图片的Callback
        if (frescoBuilder.mBitmapDataSubscriber != null) {
            d.b().i(imageRequest, mSimpleDraweeView.getContext())
                    .subscribe(frescoBuilder.mBitmapDataSubscriber, bt.getInstance());
        }

        mSimpleDraweeView.setHierarchy(hierarchyBuilder.a());
        mSimpleDraweeView.setController(controller);
    }

    private void setViewPerformance(ImageLoadBuilder frescoBuilder, my hierarchyBuilder,
                                    f controllerBuilder) {
        hierarchyBuilder.y(frescoBuilder.mActualImageScaleType);
        if (frescoBuilder.mActualImageScaleType == gy.c.FOCUS_CROP) {
            hierarchyBuilder.x(new PointF(0, 0));
        }

        if (frescoBuilder.mPlaceHolderImage != null) {
            hierarchyBuilder.M(frescoBuilder.mPlaceHolderImage, gy.c.CENTER);
        }

        if (frescoBuilder.mProgressBarImage != null) {
            hierarchyBuilder.R(new ox(frescoBuilder.mProgressBarImage, 2000));
        }

        if (frescoBuilder.mRetryImage != null) {
            controllerBuilder.Q(true);
            hierarchyBuilder.W(frescoBuilder.mRetryImage);
        }

        if (frescoBuilder.mFailureImage != null) {
            hierarchyBuilder.E(frescoBuilder.mFailureImage);
        }

        if (frescoBuilder.mBackgroundImage != null) {
            hierarchyBuilder.z(frescoBuilder.mBackgroundImage);
        }

        if (frescoBuilder.mIsCircle) {
            if (frescoBuilder.mIsBorder) {
                hierarchyBuilder.Z(py.a()
                        .o(Color.WHITE, 2f));
            } else {
                hierarchyBuilder.Z(py.a());
            }
        }

        if (frescoBuilder.mIsRadius) {
            hierarchyBuilder.Z(py.d(frescoBuilder.mRadius));
        }
    }
}
