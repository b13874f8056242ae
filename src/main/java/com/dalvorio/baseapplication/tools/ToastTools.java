/*
 * Shows toasts through DensityUtil.showToastText, either at the default position or centred on
 * screen, passing 1 as the third argument in both cases.
 */
package com.dalvorio.baseapplication.tools;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.dalvorio.baseapplication.DensityUtil;

/**
 * 吐司
 */

public class ToastTools {


    private static Toast toast, toastCenter;

    /**
     * 底部吐司
     *
     * @param mContext
     * @param mString
     */
    public static void showToast(Context mContext, String mString) {
        DensityUtil.showToastText(mContext, mString, 1);
    }

    /**
     * 中间吐司
     *
     * @param mContext
     * @param mString
     */
    public static void showToastCenter(Context mContext, String mString) {
        // Same as showToast, except that Gravity.CENTER is added so the toast appears in the
        // middle of the screen.
        DensityUtil.showToastText(mContext, mString, 1, Gravity.CENTER);
    }
}
