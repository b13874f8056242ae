// Stand-in for the swipe-back library com.jude.swipbackhelper (not served): the listener of a swipe-to-close screen.
package com.jude.swipbackhelper;

public interface SwipeListener {
    void onScroll(float percent, int px);

    void onEdgeTouch();

    void onScrollToClose();
}
