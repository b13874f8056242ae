/*
 * Keeps bitmaps in memory by URI in an LruCache whose size is the byte total from getBitmapSize,
 * so the least recently used bitmaps are evicted once maxSize bytes are passed. put turns away
 * null keys or bitmaps and returns false.
 */
package com.brirator.aaa;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.LruCache;

import androidx.annotation.Nullable;

public class BitmapMemoryCache implements BitmapCache {
    private LruCache<String, Bitmap> cache;

    private int maxSize;
    private int spare;

    private int sizeMultiplier;

    public BitmapMemoryCache(int maxSize, int sizeMultiplier) {
        this.maxSize = maxSize;
        this.sizeMultiplier = sizeMultiplier;

        cache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Because each entry is measured in bytes, maxSize is a byte budget and not an
                // entry count.
                return getBitmapSize(value);
            }
        };
    }

    @Nullable
    @Override
    public Bitmap get(String uri) {
        return cache.get(uri);
    }

    @Nullable
    @Override
    public boolean put(String uri, Bitmap value) {

        if (uri == null || value == null) {
            return false;
        }

        cache.put(uri, value);
        return true;
    }

    public static int getBitmapSize(@Nullable Bitmap value) {
        if (value == null) {
            return 0;
        }

        final int version = Build.VERSION.SDK_INT;
        int size = 0;
        // From KitKat the full allocation is counted, which can be larger than the pixels when a
        // buffer is reused. Earlier releases count only the pixel bytes.
        if (version >= Build.VERSION_CODES.KITKAT) {
            size = value.getAllocationByteCount();
        } else if (version >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            size = value.getByteCount();
        } else {
            size = value.getRowBytes() * value.getHeight();
        }

        return size;
    }
}
