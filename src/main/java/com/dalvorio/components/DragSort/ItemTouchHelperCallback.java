/*
 * Adapts ItemTouchHelper to the sort listener. The helper asks for the movement flags and reports
 * each step of a drag to onMove, which forwards the two adapter positions. It brackets a drag with
 * onSelectedChanged and clearView, which tell a holder that implements ItemSelectionListener to
 * show and then drop its held look.
 */
package com.dalvorio.components.DragSort;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Rows move up and down only when a drag is started (by the handle or a long press on the check
 * box); a moved row is reported to the list, and the row shows its selected look while it is held.
 */
public class ItemTouchHelperCallback extends ItemTouchHelper.Callback {
    private final DragSortItemLayout.OnItemSortListener listener;

    public ItemTouchHelperCallback(DragSortItemLayout.OnItemSortListener listener) {
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The swipe directions are 0, so the helper never swipes and onSwiped has nothing to do.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // With long-press dragging off, a drag begins only when the helper's startDrag is called
        // for a holder.
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        // Returning true tells the helper the row has moved, so the listener has to move the data
        // before the next step.
        listener.onItemMove(from.getAdapterPosition(), to.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder instanceof ItemSelectionListener)
            ((ItemSelectionListener) viewHolder).onItemSelected();
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // super.clearView runs first and resets the view, so the holder's clear look is applied
        // after that reset.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemSelectionListener) ((ItemSelectionListener) viewHolder).onItemClear();
    }
}
