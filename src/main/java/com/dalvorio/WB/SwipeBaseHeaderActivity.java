/*
 * Base activity that gives subclasses edge swipe-to-close and status-bar colouring for the day or
 * night theme. onCreate configures SwipeBackHelper for the page, and onPostCreate and onDestroy
 * forward to the helper, so subclasses must call super in each. onStart recolours the status bar
 * and optional header views on every start.
 */
package com.dalvorio.WB;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.dalvorio.discuss.DiscussHelper;
import com.dalvorio.baseapplication.BaseActivity;
import com.jude.swipbackhelper.SwipeBackHelper;
import com.jude.swipbackhelper.SwipeListener;
import com.brirator.aaa.AppConfig;
import com.xueyue.shuban.R;

public abstract class SwipeBaseHeaderActivity extends BaseActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // The theme is picked from AppConfig.nightTheme on each creation.
        setTheme(AppConfig.nightTheme ? R.style.AppThemeNight : R.style.AppThemeDay);

        SwipeBackHelper.onCreate(SwipeBaseHeaderActivity.this);
        // Default swipe setup: enabled, 80 dp edge, sensitivity 0.5. Subclasses can change it
        // after super.onCreate, as SuggestAct does.
        SwipeBackHelper.getCurrentPage(this)
                .setSwipeBackEnable(true)
                .setSwipeEdge(AppConfig.dp2px(80))
                .m(1)
                .setSwipeSensitivity(0.5f)
                .o(300)
        ;
        SwipeBackHelper.getCurrentPage(this).addListener(new SwipeListener() {
            @Override
            public void onScroll(float percentage, int px) {
                // Suppresses the window transition animation while the page is being dragged.
                overridePendingTransition(0, 0);
            }

            @Override
            public void onEdgeTouch() {

            }

            @Override
            public void onScrollToClose() {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SwipeBackHelper.onDestroy(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        SwipeBackHelper.onPostCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The status bar colour can only be set from API 21, and setting it needs the
        // draws-system-bar-backgrounds flag.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(DiscussHelper.getStatusBarBackColor());
        }
        // Both header views are optional; layouts without include1 or tab_layout_main skip them.
        View statusBarView = findViewById(R.id.include1);
        if (statusBarView != null) {
            statusBarView.setBackgroundColor(DiscussHelper.getStatusBarBackColor());
            if (DiscussHelper.night)
                AppConfig.applyNightMode(statusBarView);
        }
        if (findViewById(R.id.tab_layout_main)!=null)
            findViewById(R.id.tab_layout_main).setBackgroundColor(DiscussHelper.night?DiscussHelper.getStatusBarBackColor():0x08888888);

        // From API 23, day mode sets the light status bar flag for dark icons, and night mode
        // clears all flags.
        if (Build.VERSION.SDK_INT>=23){
            //更改状态栏的字体标识
            getWindow().getDecorView().setSystemUiVisibility(DiscussHelper.night ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
