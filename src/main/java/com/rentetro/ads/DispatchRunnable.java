/*
 * Adapts a TaskTarget to Runnable: each run calls the target's dispatch once.
 */
package com.rentetro.ads;

public class DispatchRunnable implements Runnable {
    public final TaskTarget target;

    public DispatchRunnable(final TaskTarget target) {
        this.target = target;
    }

    @Override
    public void run() {
        target.dispatch();
    }
}
