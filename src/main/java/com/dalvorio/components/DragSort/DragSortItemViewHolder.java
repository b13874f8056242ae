/*
 * Base holder for one row of a drag-sortable list. The constructor fills the public view fields
 * through the subclass's find methods. Those methods run during super construction, so they must
 * not rely on subclass fields.
 */
package com.dalvorio.components.DragSort;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

public abstract class DragSortItemViewHolder extends RecyclerView.ViewHolder implements ItemSelectionListener {
    public DragSortItemLayout layout;
    public ImageView icon;
    public CheckBox checkBox;
    public View handle;

    public abstract DragSortItemLayout findItemLayout(View itemView);

    public abstract CheckBox findCheckBox(View itemView);

    public abstract ImageView findIcon(View itemView);

    public abstract View findHandle(View itemView);

    public DragSortItemViewHolder(View itemView) {
        super(itemView);
        layout = findItemLayout(itemView);
        icon = findIcon(itemView);
        checkBox = findCheckBox(itemView);
        handle = findHandle(itemView);
    }
}
