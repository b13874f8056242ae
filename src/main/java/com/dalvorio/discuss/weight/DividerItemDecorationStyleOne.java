/*
 * getItemOffsets reserves space after each item, and onDraw paints the drawable into that space.
 * Both use the drawable's intrinsic size, so the line fills exactly the gap. Orientation 1 selects
 * vertical lists, and any other value takes the horizontal branch.
 */
package com.dalvorio.discuss.weight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 列表分隔线：在每行之后画一条 drawable（orientation 1 竖直列表画横线，0 横向列表画竖线），起始端空出 inset 像素
 */
public class DividerItemDecorationStyleOne extends RecyclerView.ItemDecoration {
    private final Drawable divider;
    private final int orientation;
    private final int inset;

    public DividerItemDecorationStyleOne(Context context, int orientation, int drawableRes, int inset) {
        // The drawable is loaded once, and its bounds are rewritten for every child while drawing.
        this.divider = ContextCompat.getDrawable(context, drawableRes);
        this.orientation = orientation;
        this.inset = inset;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Every item gets the offset, including the last one, so a line also follows the final
        // row.
        if (orientation == 1) outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        else outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Only attached children are visited, so rows that are off screen are not drawn.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (orientation == 1) {
                // Adding the translation makes the line follow rows while they animate.
                int top = child.getBottom() + Math.round(child.getTranslationY());
                // The inset shortens only the start of the line, and the end stops at the right
                // padding. For example, width 1080, no padding and inset 48 draw from x 48 to
                // 1080.
                divider.setBounds(parent.getPaddingLeft() + inset, top, parent.getWidth() - parent.getPaddingRight(), top + divider.getIntrinsicHeight());
            } else {
                int left = child.getRight() + Math.round(child.getTranslationX());
                divider.setBounds(left, parent.getPaddingTop() + inset, left + divider.getIntrinsicWidth(), parent.getHeight() - parent.getPaddingBottom());
            }
            divider.draw(c);
        }
    }
}
