/*
 * Fluent image request: each setter returns a builder so calls can chain. into, given an ImageView
 * or an ImageTarget, ends the chain and returns an ImageTask. The API takes a Glide transformation
 * and a Fresco origin listener.
 */
package com.brirator.aaa;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.facebook.drawee.backends.pipeline.info.ImageOriginListener;

public interface ImageRequestBuilder {

    ImageTask into(ImageTarget target);

    ImageTask into(ImageView imageView);

    ImageRequestBuilder placeholder(int res);

    ImageRequestBuilder config(Bitmap.Config config);

    ImageRequestBuilder scaleType(ImageView.ScaleType scaleType);

    ImageRequestBuilder transform(BitmapTransformation t);

    ImageRequestBuilder listener(ImageOriginListener listener);

    ImageRequestBuilder load(String url);

    ImageRequestBuilder fade(boolean fade);

    ImageRequestBuilder error(int error);
}
