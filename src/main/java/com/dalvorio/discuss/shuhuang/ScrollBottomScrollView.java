/*
 * A ScrollView whose content starts with a top section of caller-given height. It tracks whether
 * the scroll offset is in the upper zone or below it, jumps between the two, and tells a listener
 * once each time the content's bottom edge is reached. setTopHeight must run first, since
 * savePosition ignores scrolls while topHeight is -1. Vertical drags beyond the touch slop are
 * taken over from child views.
 */
package com.dalvorio.discuss.shuhuang;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

import com.dalvorio.baseapplication.tools.DeviceConfig;

public class ScrollBottomScrollView extends ScrollView {
    private int topPlace = 0, bottomPlace = -1;
    private boolean scrolling = false, scrollingFilter = false, shortHeight;

    public void registerOnScrollViewScrollToBottom(OnScrollBottomListener onScrollBottomListener) {
        this._listener = onScrollBottomListener;
    }

    public void unRegisterOnScrollViewScrollToBottom() {
        this._listener = null;
    }

    /**
     * Counts consecutive scroll callbacks at the bottom, so the listener fires only on the first
     * one.
     */
    private int _calCount;
    private OnScrollBottomListener _listener;
    private int topHeight = -1;
    private int mTouchSlop;

    public ScrollBottomScrollView(Context context) {
        super(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    public ScrollBottomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    public ScrollBottomScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    public ScrollBottomScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    /**
     * 0 means the upper zone and 1 the lower; topPlace and bottomPlace keep the last offset seen
     * in each zone.
     */
    private int currentPlace = 0;

    private void savePosition(int t) {
        if (topHeight == -1) return;    //初始化没完成前就是-1

        // While scrolling is set, the first call schedules both flags to clear after 300 ms, and
        // later calls within that window are ignored.
        if (scrolling) {
            if (!scrollingFilter) {
                scrollingFilter = true;
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollingFilter = false;
                        scrolling = false;
                    }
                }, 300);
            }
        } else if (currentPlace == 0) {
            // The switch to the lower zone comes once the offset lets the top section's end enter
            // the screen: with topHeight 3000 on a 2000-pixel device, t 1000 switches and stores
            // topPlace 1000. For a short top section it waits until t reaches topHeight.
            topPlace = t;
            if (shortHeight) { //handle the short mobile
                if (t >= topHeight) {
                    currentPlace = 1;
                    topPlace = topHeight;
                }
            } else if (t >= topHeight - DeviceConfig.getDeviceHeight()) {
                currentPlace = 1;
                topPlace = topHeight - DeviceConfig.getDeviceHeight();
            }

            if (shortHeight) topPlace = 0; //handle the short mobile
        } else {
            // Going back to 0, or to an offset above topHeight minus the device height, returns to
            // zone 0; bottomPlace is never left below topHeight.
            bottomPlace = t;
            if (bottomPlace == 0 || bottomPlace < topHeight - DeviceConfig.getDeviceHeight()) {
                currentPlace = 0;
                bottomPlace = topHeight;
            }

            if (bottomPlace < topHeight)
                bottomPlace = topHeight;
        }
    }

    public void setTopHeight(int height) {
        topHeight = height;
        bottomPlace = height;
        // Marks a top section shorter than the device screen, which changes the switching point in
        // savePosition.
        shortHeight = height < DeviceConfig.getDeviceHeight();
    }

    public void scrollTopOrBottom() {
        // Jumps to the end of the top section when above it and not at the content bottom;
        // otherwise it goes back to offset 0.
        if (getScrollY() < topHeight && getScrollY() + this.getHeight() != getChildAt(0).getHeight()) {
            scrollTo(0, topHeight);
            smoothScrollTo(0, topHeight);
        } else {
            scrollTo(0, 0);
            smoothScrollTo(0, 0);
        }
    }

    public void scrollTop() {
        scrollTo(0, 0);
    }

    private int downX;
    private int downY;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        int action = e.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) e.getRawX();
                downY = (int) e.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                int moveY = (int) e.getRawY();
                // Only vertical travel since ACTION_DOWN, in raw screen coordinates, is compared
                // with the slop.
                if (Math.abs(moveY - downY) > mTouchSlop) {
                    return true;
                }
                break;
        }

        return super.onInterceptTouchEvent(e);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        //判断哪个位置，中部还是底部
        savePosition(t);

        //判断是否滚动到底部
        View contentView = getChildAt(0);
        // The bottom is reached when the visible height plus the scroll offset equals the single
        // child's height.
        if ((this.getHeight() + this.getScrollY()) == (contentView.getHeight())) {
            _calCount++;
            if (_calCount == 1) {
                if (_listener != null) {
                    _listener.srollToBottom();
                }
            }
        } else {
            _calCount = 0;
        }
    }

    public interface OnScrollBottomListener {
        void srollToBottom();
    }
}
