/*
 * Base adapter that binds rows and wires each row's controls to drag and check handling.
 * onBindViewHolder calls the subclass's bindItem, then attaches listeners. Touching the drag
 * handle or long-pressing the checkbox asks the sort listener to start a drag. Checking a box
 * writes the new state into the shared items list before calling onItemChecked. The sort listener
 * must be set before any touch; DragSortListLayout.setAdapter does this when the adapter is
 * attached.
 */
package com.dalvorio.components.DragSort;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class DragSortListAdapter<T> extends RecyclerView.Adapter {
    protected Context context;
    protected ArrayList<ReaderBarItem> items;

    public DragSortListAdapter(Context context, ArrayList<ReaderBarItem> List) {
        this.context = context;
        this.items = List;
    }

    public List<ReaderBarItem> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder itemHolder, int position) {
        DragSortItemViewHolder holder = (DragSortItemViewHolder) itemHolder;
        bindItem(holder, position);

        // Fires on every touch event, including the first down event, so a drag starts as soon as
        // the handle is pressed. Returning false leaves the event unconsumed.
        holder.handle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                itemSortListener.onStartDrags(holder);
                return false;
            }
        });

        holder.checkBox.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                itemSortListener.onStartDrags(holder);
                return false;
            }
        });

        // These listeners are attached after bindItem, so the setChecked call inside bindItem does
        // not go through the listener created here.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            //CheckBox check状态监听
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Uses the holder's current adapter position instead of the bound position, so the
                // right entry is updated after rows have been dragged since binding.
                int adapterPosition = holder.getAdapterPosition();
                ReaderBarItem item = items.get(adapterPosition);
                // The checked flag lives on the list entry, so it moves with the entry on reorder
                // and is what the list's owner later reads or saves.
                item.checked = isChecked;
                onItemChecked(adapterPosition, buttonView);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    /**
     * Null until setOnItemSortListener is called; the touch and long-click listeners above
     * dereference it.
     */
    private DragSortItemLayout.OnItemSortListener itemSortListener;

    public abstract void bindItem(DragSortItemViewHolder holder, int position);

    public abstract void onItemMoved(int fromPosition, int toPosition);

    public abstract DragSortItemViewHolder createItemHolder(ViewGroup parent, int viewType);

    public void setOnItemSortListener(DragSortItemLayout.OnItemSortListener onItemSortListener) {
        this.itemSortListener = onItemSortListener;
    }

    public abstract void onItemChecked(int position, CompoundButton buttonView);
}
