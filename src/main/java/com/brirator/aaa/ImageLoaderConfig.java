package com.brirator.aaa;

import android.content.Context;

import com.facebook.imagepipeline.core.ImagePipelineConfig;

/**
 * Builds the Fresco image pipeline settings that Fresco.initialize takes.
 */
public final class ImageLoaderConfig {

    public static Builder newBuilder(Context context) {
        return new Builder(ImagePipelineConfig.newBuilder(context));
    }

    public static class Builder {
        private final ImagePipelineConfig.Builder builder;

        Builder(ImagePipelineConfig.Builder builder) {
            this.builder = builder;
        }

        /** Turns on downsampling of decoded images to the size they are shown at. */
        public Builder setEnabled(boolean enabled) {
            builder.setDownsampleEnabled(enabled);
            return this;
        }

        public ImagePipelineConfig build() {
            return builder.build();
        }
    }
}
