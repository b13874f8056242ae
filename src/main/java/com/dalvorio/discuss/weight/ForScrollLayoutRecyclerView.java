/*
 * Measures with an AT_MOST height so large that the list reports the full height of all its rows,
 * and the surrounding scroll layout does the scrolling.
 */
package com.dalvorio.discuss.weight;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 放在滚动布局里的列表：高度按全部行量出，由外层滚动
 */
public class ForScrollLayoutRecyclerView extends RecyclerView {

    public ForScrollLayoutRecyclerView(Context context) {
        super(context);
    }

    public ForScrollLayoutRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Integer.MAX_VALUE >> 2 still fits the 30 bits a MeasureSpec size can hold, so it works
        // as an unlimited ceiling. The width spec is passed on unchanged.
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
