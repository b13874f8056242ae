package com.dalvorio.components.DragSort;

/**
 * Two callbacks a row holder uses to show or clear its selected look.
 */
public interface ItemSelectionListener {
    void onItemClear();
    void onItemSelected();
}
