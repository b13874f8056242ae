// Stand-in for the swipe-back library com.jude.swipbackhelper (not served): one screen's swipe-to-close settings and
// the layout that follows the finger.
package com.jude.swipbackhelper;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A drag that starts within the edge width at the left moves the screen with the finger; let go past half the
 * width (less with a higher sensitivity) and the screen closes, else it slides back.
 */
public class SwipeBackPage {
    private final Activity activity;
    private final List<SwipeListener> listeners = new ArrayList<>();
    private boolean enable = true;
    private int edge = 50;
    private float sensitivity = 0.5f;

    SwipeBackPage(Activity activity) {
        this.activity = activity;
    }

    public SwipeBackPage setSwipeBackEnable(boolean enable) {
        this.enable = enable;
        return this;
    }

    public SwipeBackPage setSwipeEdge(int edgePx) {
        this.edge = edgePx;
        return this;
    }

    /** Edge mode of the library (left edge only here). */
    public SwipeBackPage m(int mode) {
        return this;
    }

    public SwipeBackPage setSwipeSensitivity(float sensitivity) {
        this.sensitivity = sensitivity;
        return this;
    }

    /** Duration of the library's scrim fade (no scrim is drawn here). */
    public SwipeBackPage o(int duration) {
        return this;
    }

    public SwipeBackPage addListener(SwipeListener listener) {
        listeners.add(listener);
        return this;
    }

    /** Puts the screen's content into a layout that follows the swipe. */
    void attach() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        if (decor.getChildCount() == 0 || decor.getChildAt(0) instanceof SwipeLayout) return;
        View content = decor.getChildAt(0);
        decor.removeView(content);
        SwipeLayout layout = new SwipeLayout();
        layout.addView(content);
        decor.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private class SwipeLayout extends FrameLayout {
        private float downX;
        private boolean dragging;

        SwipeLayout() {
            super(activity);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            if (!enable) return false;
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = ev.getX();
                dragging = downX <= edge;
                if (dragging) for (SwipeListener l : listeners) l.onEdgeTouch();
            }
            // The fixed 8 px threshold stands in for the library's drag helper, which uses the
            // system touch slop.
            return dragging && ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getX() - downX > 8;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (!dragging) return false;
            View content = getChildAt(0);
            int px = (int) Math.max(0, ev.getX() - downX);
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    content.setTranslationX(px);
                    for (SwipeListener l : listeners) l.onScroll(getWidth() == 0 ? 0 : px / (float) getWidth(), px);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    // Release closes or restores the screen at once, with no settle animation,
                    // where the library slides the screen out or back.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && px > getWidth() * (1 - sensitivity)) {
                        for (SwipeListener l : listeners) l.onScrollToClose();
                        activity.finish();
                    } else {
                        content.setTranslationX(0);
                    }
                    return true;
            }
            return true;
        }
    }
}
