/*
 * A radio button that reads four compound drawables and one shared size from custom attributes,
 * and draws each drawable at that fixed size instead of its intrinsic size. The constructor
 * collects the drawables and hands them to the overridden setCompoundDrawablesWithIntrinsicBounds,
 * which sets their bounds and reorders the arguments so each drawable ends up on the side its
 * attribute names.
 */
package com.dalvorio.discuss.weight;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.dalvorio.baseapplication.DensityUtil;
import com.dalvorio.discuss.R;

public class MyRadioButton extends AppCompatRadioButton {

    /**
     * Side length in pixels for every compound drawable; the drawable in the right parameter slot
     * gets 3dp of extra width.
     */
    private int mDrawableSize = 50;

    public MyRadioButton(Context context) {
        this(context, null);
    }

    public MyRadioButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyRadioButton);
        int n = a.getIndexCount();
        Drawable left = null, right = null, top = null, bottom = null;
        // Iterates over getIndexCount, so only attributes actually set in XML are read; sides left
        // unset stay null and draw nothing.
        for (int i = 0; i < n; i++) {
            int at = a.getIndex(i);

            if (at == R.styleable.MyRadioButton_drawableSizes) {
                // Only read when the attribute is present. Without it mDrawableSize keeps its
                // default of 50.
                mDrawableSize = a.getDimensionPixelSize(R.styleable.MyRadioButton_drawableSizes, 50);
            } else if (at == R.styleable.MyRadioButton_drawableTop) {
                top = a.getDrawable(at);
            } else if (at == R.styleable.MyRadioButton_drawableBottom) {
                bottom = a.getDrawable(at);
            } else if (at == R.styleable.MyRadioButton_drawableRight) {
                right = a.getDrawable(at);
            } else if (at == R.styleable.MyRadioButton_drawableLeft) {
                left = a.getDrawable(at);
            }
        }
        a.recycle();

        setCompoundDrawablesWithIntrinsicBounds(top, bottom, left, right);
    }

    // The constructor passes the drawables in the order (top, bottom, left, right).
    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // Traced mapping: the constructor's (top, bottom, left, right) arrive here as left=top,
        // top=bottom, right=left and bottom=right. setCompoundDrawables(right, left, bottom, top)
        // then receives (left, top, right, bottom), so each drawable lands on its own side. The
        // drawableLeft drawable is the one widened by 3dp. Calls from other code go through the
        // same mapping.
        if (right != null) {
            right.setBounds(0, 0, mDrawableSize + DensityUtil.dp(3.0F), mDrawableSize);
        }
        if (left != null) {
            left.setBounds(0, 0, mDrawableSize, mDrawableSize);
        }
        if (bottom != null) {
            bottom.setBounds(0, 0, mDrawableSize, mDrawableSize);
        }
        if (top != null) {
            top.setBounds(0, 0, mDrawableSize, mDrawableSize);
        }
        setCompoundDrawables(right, left, bottom, top);
    }

}
