/*
 * Posts message 100 to the given UI handler every 50 ms after a 100 ms delay and limits the
 * backlog. A synchronized counter rises on each tick and decrementTicks lowers it; once the
 * counter exceeds 2, pending 100 messages are removed before a new one is posted.
 */
package com.radaee.reader;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class RefreshTimer extends Timer {
    private Handler handler;
    private TimerTask task;
    private int ticks;

    protected RefreshTimer(Handler handUI) {
        handler = handUI;
        ticks = 0;
    }

    private synchronized boolean tick() {
        // Starting from 0 and with no decrements, runs see 1, 2 and 3, then the fourth resets the
        // counter to 1.
        if (ticks > 2) {
            ticks = 1;
            return true;
        }
        ticks++;
        return false;
    }

    protected void stopTimer() {
        this.cancel();
        task.cancel();
    }

    protected synchronized void decrementTicks() {
        ticks--;
    }

    protected void startTimer() {
        task = new TimerTask() {
            @Override
            public void run() {
                if (tick()) {
                    handler.removeMessages(100);
                }
                handler.sendEmptyMessage(100);
            }
        };
        this.schedule(task, 100L, 50L);
    }
}
