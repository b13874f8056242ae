/*
 * Runs one 100-millisecond vibration through the system Vibrator service, which needs the VIBRATE
 * permission.
 */
package com.dalvorio.baseapplication.tools;

import android.content.Context;
import android.os.Vibrator;

/**
 * 手机震动管理类
 */

public class VibratorTool {


    public static void shakeShort(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(100);
        vibrator.hasVibrator();

    }
}
