/*
 * Holds the ImageView that shows an ad's cover picture.
 */
package com.rentetro.ads;

import android.widget.ImageView;

/**
 * An ad's cover image view.
 */
public class CoverView {
    public ImageView imageView;
}
