/*
 * Adds nothing to LinearLayout and exists as a separate type with the two usual constructors for
 * code and XML.
 */
package com.dalvorio.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** The LinearLayout that HighlightLay draws its magnifier over. */
public class DotLinearLayout extends LinearLayout {
    public DotLinearLayout(Context context) {
        super(context);
    }

    public DotLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
