/*
 * Base of view events; holds the view given at construction, which view returns.
 */
package com.brirator.aaa;

import android.view.View;

/** An event of a view. */
public abstract class ViewEvent<T extends View> {
    private final T view;

    protected ViewEvent(T view) {
        this.view = view;
    }

    public T view() {
        return view;
    }
}
