/*
 * A vertical RecyclerView that lets rows be reordered by dragging. The constructor attaches an
 * ItemTouchHelper built on ItemTouchHelperCallback, which is given this layout. setAdapter
 * registers this layout as the adapter's sort listener, and adapter rows then call onStartDrags to
 * begin a drag. onItemMove reorders the adapter's list and notifies the adapter, so the data and
 * the displayed rows stay in the same order.
 */
package com.dalvorio.components.DragSort;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

public class DragSortListLayout extends RecyclerView implements DragSortItemLayout.OnItemSortListener {
    private final ItemTouchHelperCallback touchCallback;
    private ItemTouchHelper touchHelper;

    public DragSortListLayout(Context context) {
        this(context, null);
    }

    public DragSortListLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragSortListLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setItemAnimator(new DefaultItemAnimator());
        touchCallback = new ItemTouchHelperCallback(this);
        touchHelper = new ItemTouchHelper(touchCallback);
        // Attaching the helper is what makes startDrag in onStartDrags work on this view.
        touchHelper.attachToRecyclerView(this);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        setLayoutManager(mLayoutManager);
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // The adapter must be a DragSortListAdapter, or this cast throws.
        DragSortListAdapter dragSortAdapter = ((DragSortListAdapter) getAdapter());
        // Rotating the range between the two positions moves the item and shifts the rows between,
        // which gives the displayed order for adjacent and non-adjacent positions alike.
        if (fromPosition < toPosition) {
            // Example: [A,B,C,D] moving 1 to 3 takes the sublist [B,C,D], rotates it left to
            // [C,D,B], and the list becomes [A,C,D,B].
            Collections.rotate(dragSortAdapter.getItems().subList(fromPosition, toPosition + 1), -1);
        } else {
            Collections.rotate(dragSortAdapter.getItems().subList(toPosition, fromPosition + 1), 1);
        }
        // The list is already reordered when the subclass hook runs; notifyItemMoved comes last so
        // the view animates the move.
        dragSortAdapter.onItemMoved(fromPosition, toPosition);
        dragSortAdapter.notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onStartDrags(ViewHolder holder) {
        touchHelper.startDrag(holder);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        // Other adapter types get no sort listener, so their rows cannot start drags.
        if (adapter instanceof DragSortListAdapter) {
            ((DragSortListAdapter) adapter).setOnItemSortListener(this);
        }
    }
}
