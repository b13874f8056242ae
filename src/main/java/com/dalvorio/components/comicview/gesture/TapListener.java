/*
 * Implementations added to ComicView.Attacher.tapListeners are called on each confirmed single
 * tap.
 */
package com.dalvorio.components.comicview.gesture;

import android.view.MotionEvent;

/** Told of a single tap on a comic page (not a double tap or a drag). */
public interface TapListener {
    void onTap(MotionEvent e);
}
