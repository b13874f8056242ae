/*
 * Gives every subclassing activity a common lifecycle. On create it sets a black navigation bar on
 * Lollipop and later, injects ARouter fields and registers with EventBus. On resume it records
 * itself with CrashHandler2 and starts a background login-state check. The EventBus registration
 * from onCreate is undone in onDestroy. setStatusBar lets subclasses tint the status bar and pick
 * icon contrast from the color's luminance.
 */
package com.dalvorio.baseapplication;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.ColorUtils;

import com.alibaba.android.arouter.launcher.ARouter;
import com.dalvorio.baseapplication.event.BookUpdateSuccessEvent;
import com.dalvorio.baseapplication.event.NightBlackModeEvent;
import com.dalvorio.baseapplication.login.AccountData;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recorded so CrashHandler2 can build crash dialogs on this activity. onResume records it
        // again, so the activity returned to becomes the current one again.
        CrashHandler2.getInstance().setCurActivity(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }
        //ARouter 注入
        ARouter.getInstance().inject(this);
        //注册事件
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register call in onCreate, so the bus stops delivering events to a
        // destroyed activity and stops holding it.
        super.onDestroy();
        //解除注册事件
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CrashHandler2.getInstance().setCurActivity(this);
        //默认在后台检查一下登录状态
        AccountData.checkLoginStateInBackground(false);
    }

    /**
     * 改变状态栏的颜色
     *
     * @param statusBarColor 要改变的颜色
     * @param isResource     是否为资源
     */
    @SuppressWarnings("deprecation")
    protected void setStatusBar(int statusBarColor, boolean isResource) {
        int color;
        if (isResource) {
            color = getResources().getColor(statusBarColor);
        } else {
            color = statusBarColor;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(color);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //半透明状态栏
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }
        // Each setSystemUiVisibility call below replaces the whole flag set, including the
        // LAYOUT_STABLE flag set above. Example: white has luminance 1.0, so the light-status-bar
        // flag gives dark icons; black has 0.0, so all flags are cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //浅色背景使用深色状态栏文字
            boolean darkText = ColorUtils.calculateLuminance(color) >= 0.5;
            if (darkText) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(0);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void dayNightChange(NightBlackModeEvent nightBlackMode) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void bookUpdate(BookUpdateSuccessEvent success) {

    }
}
