/*
 * Static night-mode and app-bar flags that screens share.
 */
package com.dalvorio.baseapplication.zhou;

import com.dalvorio.baseapplication.DensityUtil;

/**
 * 夜间模式和主界面顶栏的共用状态
 */
public class ZhouBase {
    private static final int NIGHT_ALFA = 100;
    /** 夜间模式下盖在网页和封面上的黑色的透明度（0-255），日间为 0 */
    public static int nightAlfa = DensityUtil.night ? NIGHT_ALFA : 0;
    /** 主界面顶栏是否完全展开 */
    public static boolean appBarLayoutShow = true;

    /**
     * 日夜间切换后按 DensityUtil.night 更新夜间透明度
     */
    public static void updateNightMode() {
        nightAlfa = DensityUtil.night ? NIGHT_ALFA : 0;
    }
}
