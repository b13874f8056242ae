/*
 * Request listener that reports where an image came from. When the pipeline reports its ultimate
 * producer, the stored image id goes to the optional ImageOriginListener. The listener also gets
 * an origin mapped by ImageOriginUtils from the producer string and the final flag.
 */
package com.brirator.aaa;

import com.facebook.drawee.backends.pipeline.info.ImageOriginListener;
import com.facebook.drawee.backends.pipeline.info.ImageOriginUtils;
import com.facebook.imagepipeline.listener.BaseRequestListener;

import javax.annotation.Nullable;

public class ImageLoadingConsumer extends BaseRequestListener {

    private String imageId;
    private final @Nullable ImageOriginListener listener;

    public ImageLoadingConsumer(String imageId, @Nullable ImageOriginListener listener) {
        this.listener = listener;
        setImageId(imageId);
    }

    /**
     * The id can be replaced after construction, and later callbacks report the new value.
     */
    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    @Override
    public void onUltimateProducerReached(String requestId, String encodedImagePath, boolean isFinal) {
        // Without a listener the callback does nothing.
        if (listener != null) {
            listener.onImageLoaded(this.imageId, ImageOriginUtils.mapProducerNameToImageOrigin(encodedImagePath), isFinal, encodedImagePath);
        }
    }
}
