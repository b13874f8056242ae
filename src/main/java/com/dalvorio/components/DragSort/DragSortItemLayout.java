/*
 * A LinearLayout row type that also declares the callbacks a drag-sortable list answers.
 */
package com.dalvorio.components.DragSort;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The row of a DragSortListLayout. Its listener is the list, which moves rows and starts drags.
 */
public class DragSortItemLayout extends LinearLayout {
    public interface OnItemSortListener {
        /**
         * Receives adapter positions as ItemTouchHelperCallback.onMove passes them, once for each
         * step of a drag.
         */
        void onItemMove(int fromPosition, int toPosition);

        void onStartDrags(RecyclerView.ViewHolder holder);
    }

    public DragSortItemLayout(Context context) {
        super(context);
    }

    public DragSortItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
