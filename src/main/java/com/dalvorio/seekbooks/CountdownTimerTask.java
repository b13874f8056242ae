/*
 * Timer task that, on each run on the timer's thread, posts a CountdownRunnable to the activity's
 * UI thread, where the view and dialog are changed.
 */
package com.dalvorio.seekbooks;

import android.widget.TextView;

import java.util.TimerTask;

class CountdownTimerTask extends TimerTask {
    final ActivityTxt activity;
    final TextView timeView;

    CountdownTimerTask(final ActivityTxt activity, final TextView timeView) {
        this.activity = activity;
        this.timeView = timeView;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new CountdownRunnable(this));
    }
}
