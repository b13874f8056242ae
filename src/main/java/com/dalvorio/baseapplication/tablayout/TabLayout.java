/*
 * Extends the Material tab layout with two options: turning off the indicator's slide between
 * tabs, and an indicator of fixed width centred under the selected tab. A selection listener added
 * in the constructor reads the animation flag, so the flag can be changed at any time.
 */
package com.dalvorio.baseapplication.tablayout;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

/**
 * Material 的 TabLayout，另可设指示条的固定宽度、高度，以及切换标签时指示条是否滑动过去
 */
public class TabLayout extends com.google.android.material.tabs.TabLayout {
    private boolean needSwitchAnimation = true;

    public TabLayout(Context context) {
        // Passes null attributes so both constructors add the same listener.
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnTabSelectedListener(new OnTabSelectedListener() {
            @Override
            public void onTabSelected(Tab tab) {
                // 不要动画时指示条直接跳到选中的标签
                if (!needSwitchAnimation) setScrollPosition(tab.getPosition(), 0f, true);
            }

            @Override
            public void onTabUnselected(Tab tab) {
            }

            @Override
            public void onTabReselected(Tab tab) {
            }
        });
    }

    public void setNeedSwitchAnimation(boolean needSwitchAnimation) {
        this.needSwitchAnimation = needSwitchAnimation;
    }

    /**
     * 指示条宽度固定为 width 像素，居中在标签下
     */
    public void setSelectedTabIndicatorWidth(final int width) {
        // The anonymous drawable ignores the width the layout offers and keeps only its centre.
        setSelectedTabIndicator(new GradientDrawable() {
            @Override
            public void setBounds(int left, int top, int right, int bottom) {
                int center = (left + right) / 2;
                // Giving width/2 to the left and width - width/2 to the right keeps odd widths
                // exact: width 7 around centre 50 gives 47 to 54.
                super.setBounds(center - width / 2, top, center + width - width / 2, bottom);
            }
        });
    }
}
