/*
 * A RecyclerView that reports when a scroll stops with its last item fully on screen, tracks
 * whether it rests at the top, and offers one call that toggles between the top of the list and
 * just past its first item. Both scroll checks cast the layout manager to LinearLayoutManager, so
 * it must be one or a subclass.
 */
package com.dalvorio.discuss.weight;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvorio.discuss.R;

public class MyRecyclerView extends RecyclerView {
    private int downX;
    private int downY;
    private int mTouchSlop;
    private int topHeight;
    private int scrollY;
    private OnScrollBottomListener _listener;

    /**
     * True only after a scroll settles to idle with no room left to scroll up; any other state
     * change sets it to false.
     */
    public boolean inTop = true;

    public MyRecyclerView(Context context) {
        super(context);
    }

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);

        LinearLayoutManager ll = (LinearLayoutManager) getLayoutManager();

        // State 0 is the idle state. An empty list also fires the callback, because the last
        // completely visible position and getItemCount() - 1 are then both -1.
        if (state == 0) {
            if (ll.findLastCompletelyVisibleItemPosition() == ll.getItemCount() - 1) {
                if (_listener != null) {
                    // the bottom of the list
                    _listener.srollToBottom();
                }
            }
        }

        boolean isTop = !canScrollVertically(-1);
        if (state == 0 && isTop ) {
            inTop = true;
        } else {
            inTop = false;
        }
    }

    boolean isSlidingToLast = false;
    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // Running sum of vertical scroll deltas; nothing here resets it when the adapter changes.
        scrollY += dy;
        if (dy > 0) {
            // A dy of 0 counts as not sliding toward the end.
            isSlidingToLast = true;
        } else {
            isSlidingToLast = false;
        }
    }

    public void registerOnScrollViewScrollToBottom(OnScrollBottomListener l) {
        _listener = l;
    }

    public static interface OnScrollBottomListener {
        void srollToBottom();
    }

    /**
     * Acts only with a LinearLayoutManager. When the first item is showing (position 0, or -1 with
     * no items) and the last item is not fully visible, it jumps to the top and then scrolls down
     * past the first item. In every other case it just returns to position 0.
     */
    public void scrollTopOrBottom() {
        if (getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) getLayoutManager();
            if (linearLayoutManager.findFirstVisibleItemPosition() <= 0 && linearLayoutManager.findLastCompletelyVisibleItemPosition() != getAdapter().getItemCount() - 1) {
                if (getAdapter().getItemCount() > 0) {
                    scrollToPosition(0);
                    // Posted to the main looper, so the first child is measured after this call
                    // returns rather than inline. Example: a first child 300px tall with a visible
                    // 40px gapLay scrolls by 260px, which leaves the gap on screen.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                View appBarView = getChildAt(0);
                                int value = appBarView.getHeight();
                                View gap = getChildAt(0).findViewById(R.id.gapLay);
                                if(gap != null && gap.getVisibility() == VISIBLE){
                                    value = value - gap.getHeight();
                                }

                                scrollBy(0, value);
                            }
                        },0);
                }
            } else {
                scrollToPosition(0);
            }
        }
    }
}
