package com.brirator.aaa;

public class ImageLoadingConsumer extends RequestListenerBase {

    private String imageId;
    /**
     * May be null, in which case callbacks do nothing.
     */
    private final @MaybeNull ImageLoadListener listener;

    public ImageLoadingConsumer(String imageId, @MaybeNull ImageLoadListener listener) {
        this.listener = listener;
        setImageId(imageId);
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    @Override
    public void onUltimateProducerReached(String requestId, String encodedImagePath, boolean isFinal) {
        if (listener != null) {
            // imageId is read at callback time, so setImageId changes later reports.
            // encodedImagePath is passed both raw and mapped to an origin.
            listener.onImageLoaded(this.imageId, ImageOriginMapper.fromProducerName(encodedImagePath), isFinal, encodedImagePath);
        }
    }
}
