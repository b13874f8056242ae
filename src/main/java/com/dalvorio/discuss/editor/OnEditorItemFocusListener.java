/*
 * Declares two callbacks: onFocus takes an id, onDel an id and tag.
 */
package com.dalvorio.discuss.editor;

public interface OnEditorItemFocusListener {
    void onFocus(String id);

    void onDel(String id, String tag);
}
