/*
 * Glide model loader that opens local File models as ParcelFileDescriptors. It converts each File
 * to a file Uri and passes it to a Uri loader, which does the opening. The Factory gets that Uri
 * loader from Glide's registered loaders, and the Context constructor gets it from Glide's static
 * builder.
 */
package com.brirator.aaa;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.FileLoader;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.file_descriptor.FileDescriptorModelLoader;

import java.io.File;

public class FileDescriptorLoader
        extends FileLoader<ParcelFileDescriptor>
        implements FileDescriptorModelLoader<File> {
    /**
     * Factory for loaders that open {@link File}s as {@link ParcelFileDescriptor}s.
     */
    public static class Factory implements ModelLoaderFactory<File, ParcelFileDescriptor> {
        @Override
        public ModelLoader<File, ParcelFileDescriptor> build(Context context, GenericLoaderFactory multiFactory) {
            // Takes whatever Uri-to-ParcelFileDescriptor loader is registered with the
            // multi-factory, so the descriptor opening follows that registration.
            return new FileDescriptorLoader(multiFactory.buildModelLoader(Uri.class, ParcelFileDescriptor.class));
        }

        /**
         * Nothing is held by the factory, so there is nothing to release.
         */
        @Override
        public void teardown() {
            // Do nothing.
        }
    }

    public FileDescriptorLoader(Context context) {
        // Asks Glide for the descriptor loader for Uri models in this context.
        this(Glide.buildFileDescriptorModelLoader(Uri.class, context));
    }

    public FileDescriptorLoader(ModelLoader<Uri, ParcelFileDescriptor> uriLoader) {
        super(uriLoader);
    }
}
