/*
 * Runs on the UI thread once per timer tick to drive a 60-second countdown from the activity's
 * lastHealthRemindTime.
 */
package com.dalvorio.seekbooks;

import android.os.SystemClock;
import android.widget.TextView;

import com.brirator.aaa.AppConfig;

class CountdownRunnable implements Runnable {
    final CountdownTimerTask outer;

    CountdownRunnable(final CountdownTimerTask outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        try {
            AppConfig.lastActiveTime = SystemClock.elapsedRealtime();
            // Seconds left, with the elapsed time rounded down; e.g. 15,400 ms after the reminder
            // gives 60 - 15 = 45.
            long countdown = 60 - (System.currentTimeMillis() - outer.activity.lastHealthRemindTime) / 1000;
            // At zero or below, the dialog is dismissed and cleared, and the task is cancelled so
            // no more ticks run.
            if (countdown <= 0) {
                if (outer.activity.healthDialog != null) {
                    outer.activity.healthDialog.dismiss();
                    outer.activity.healthDialog = null;
                }

                outer.cancel();
            } else if (outer.timeView != null)
                outer.timeView.setText(countdown + "");
        } catch (Exception e) {
            AppConfig.logError(e);
        }
    }
}
