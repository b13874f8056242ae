/*
 * Wraps Fresco's ImagePipelineConfig.Builder: newBuilder creates it from a context, setEnabled
 * adjusts it and build returns the finished config.
 */
package com.brirator.aaa;

import android.content.Context;

import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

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

        /** Turns on downsampling of decoded images to the size they are shown at; memory and transcoding stay in Java. */
        public Builder setEnabled(boolean enabled) {
            builder.setDownsampleEnabled(enabled);
            // These two settings apply whatever enabled is, so setEnabled(false) still picks
            // buffer memory and the Java transcoder; leaving setEnabled uncalled keeps Fresco's
            // defaults.
            builder.setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER);
            return this;
        }

        public ImagePipelineConfig build() {
            return builder.build();
        }
    }
}
