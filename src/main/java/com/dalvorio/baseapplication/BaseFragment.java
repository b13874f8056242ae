/*
 * Fragment base that builds its view with initView and listens on the default EventBus from
 * onCreate to onDestroy. Subclasses override the empty hooks they need.
 */
package com.dalvorio.baseapplication;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalvorio.baseapplication.event.NightBlackModeEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 页面碎片的基类：界面由 initView 建出；存在期间接收日夜间切换（dayNightChange）等事件
 */
public abstract class BaseFragment extends Fragment {

    public abstract ViewGroup initView();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy. EventBus rejects registering a class with no
        // @Subscribe method, and dayNightChange provides one.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflater and container go unused, so initView must build and lay out the view
        // itself.
        return initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void dayNightChange(NightBlackModeEvent nightBlackMode) {
    }

    /**
     * 刷新当前内容（如再次点击所在的底部标签）
     */
    public void onRefresh() {
    }

    /**
     * 所在的标签再次被选中
     */
    public void onReselected() {
    }
}
