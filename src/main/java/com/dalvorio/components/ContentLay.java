/*
 * Adds two public flags to a FrameLayout and nothing to its layout or drawing.
 * setAnimationState(true) leaves flipImageShown as it was, while setAnimationState(false) clears
 * both flags.
 */
package com.dalvorio.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The reader's content frame, under the page-flip image (FlipImageView). flipImageShown: the flip
 * image stays shown over the page after a flip; animating: a flip animation runs over it.
 */
public class ContentLay extends FrameLayout {
    public boolean flipImageShown;
    public boolean animating;

    public ContentLay(Context context) {
        super(context);
    }

    public ContentLay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Ending an animation also takes the flip image off the page. */
    public void setAnimationState(boolean animating) {
        this.animating = animating;
        if (!animating) flipImageShown = false;
    }
}
