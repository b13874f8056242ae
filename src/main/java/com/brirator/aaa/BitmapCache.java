/*
 * Lets image code store and fetch decoded bitmaps keyed by uri string.
 */
package com.brirator.aaa;

import android.graphics.Bitmap;

/** A cache of bitmaps by uri. */
public interface BitmapCache {
    Bitmap get(String uri);

    boolean put(String uri, Bitmap value);
}
