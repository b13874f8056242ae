package com.dalvorio.components.DragSort;

/**
 * One toolbar entry: button index, checked state, icon resource, label and an extra tag object.
 */
public class ReaderBarItem {
    public int icon;
    public int index;
    public CharSequence text;
    public Object tag;
    public boolean checked;

    public ReaderBarItem(int index, boolean checked, int icon, CharSequence text, Object tag) {
        this.index = index;
        this.checked = checked;
        this.icon = icon;
        this.text = text;
        this.tag = tag;
    }
}
