/*
 * Wraps SwipeRefreshLayout so callers register a listener of its own nested interface, which is
 * adapted to the library's listener. The spinner and gesture handling stay in the library.
 */
package com.dalvorio.baseapplication.refreshlayout;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * 下拉刷新：包住一个可滚动的列表，下拉时显示转圈并通知 OnRefreshListener
 */
public class PullRefreshLayout extends SwipeRefreshLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public PullRefreshLayout(Context context) {
        super(context);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 转圈的颜色
     */
    public void setColor(int color) {
        // Takes a color value, not a resource id, and makes it the spinner's only color.
        setColorSchemeColors(color);
    }

    public void setOnRefreshListener(final OnRefreshListener listener) {
        // A null listener clears the library's listener instead of being wrapped, so onRefresh
        // never calls through a null reference.
        super.setOnRefreshListener(listener == null ? null : new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh();
            }
        });
    }
}
