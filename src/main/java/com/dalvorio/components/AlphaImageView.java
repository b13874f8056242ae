/*
 * A plain ImageView with only the layout-inflation constructor, so it can be built from XML but
 * not from code with a context alone.
 */
package com.dalvorio.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The splash screen's logo image (activity_splash, app_logo); the splash hides it once an ad shows.
 */
@SuppressLint("AppCompatCustomView")
public class AlphaImageView extends ImageView {

    public AlphaImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
