/*
 * Vertical LinearLayoutManager that turns on auto-measure in its only constructor, so its
 * RecyclerView is measured from all its rows.
 */
package com.dalvorio.discuss.shuhuang;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * 竖直列表的布局管理：放在滚动布局里时按全部行量出高度（自动测量）
 */
public class FullyLinearLayoutManager extends LinearLayoutManager {

    public FullyLinearLayoutManager(Context context) {
        super(context);
        setAutoMeasureEnabled(true);
    }
}
