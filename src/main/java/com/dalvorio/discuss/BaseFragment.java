/*
 * Turns the three ways a fragment can appear or disappear (hide/show, pause/resume and the pager's
 * user-visible hint) into single onVisible/onInvisible callbacks, and passes true to onVisible
 * only the first time. It also drops activity launches that come less than a second after the
 * previous one.
 */
package com.dalvorio.discuss;

import android.content.Intent;
import android.view.ViewGroup;

import com.dalvorio.baseapplication.tools.ToastTools;

public abstract class BaseFragment extends com.dalvorio.baseapplication.BaseFragment {
    private long lastClick = 0;
    /**
     * Cleared after the first onVisible call, whichever path made it.
     */
    private boolean firstVisble = true;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            onInvisible();
        } else {
            onVisible(firstVisble);
            firstVisble = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getUserVisibleHint() && !isHidden()) {
            onInvisible();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint() && !isHidden()) {
            onVisible(firstVisble);
            firstVisble = false;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Compared before super updates the hint; when the fragment is not resumed, onResume
        // reports visibility later instead.
        boolean isChange = isVisibleToUser != getUserVisibleHint();
        super.setUserVisibleHint(isVisibleToUser);
        if (!isResumed() || !isChange) {
            return;
        }
        if (getUserVisibleHint()) {
            onVisible(firstVisble);
            firstVisble = false;
        } else {
            onInvisible();
        }
    }

    protected void onInvisible() {
    }

    protected void onVisible(Boolean firstVisble) {
    }

    protected void showToast(String msg) {
        ToastTools.showToast(getContext(), msg);
    }

    protected void startActivityLimit(Intent intent) {
        // Launches within 1000 ms of the previous one are dropped; abs also covers the clock
        // moving backwards.
        if (Math.abs(System.currentTimeMillis() - lastClick) < 1000) {
            return;
        }
        lastClick = System.currentTimeMillis();
        super.startActivity(intent);
    }

    @Override
    public abstract ViewGroup initView();
}
