/*
 * Reports whether a context is an activity that is finishing or already destroyed.
 */
package com.dalvorio.baseapplication.tools;

import android.app.Activity;
import android.content.Context;

public class AcvitityUtils {

    /**
     * 界面已关闭（或正在关闭）时为 true；不是 Activity 的 context 视为未关闭
     */
    public static boolean isFinish(Context context) {
        // Any other context, such as the application, counts as still alive.
        if (!(context instanceof Activity)) return false;
        Activity activity = (Activity) context;
        return activity.isFinishing() || activity.isDestroyed();
    }
}
