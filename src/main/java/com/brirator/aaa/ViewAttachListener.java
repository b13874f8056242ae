package com.brirator.aaa;

import android.view.View;

/**
 * Interface for objects that want to know when they're attached to or detached from a view.
 */
public interface ViewAttachListener {

    /**
     * Receives the view this object is being attached to.
     */
    void onAttachToView(View view);

    /**
     * Receives the view this object is being detached from.
     */
    void onDetachFromView(View view);
}
