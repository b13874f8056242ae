/*
 * A FutureTask that also carries a priority and a sequence number. Its Comparable ordering uses
 * the priority alone.
 */
package com.brirator.aaa;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class PriorityFutureTask<V> extends FutureTask<V> implements Comparable {
    private int priority;
    private int sequence;

    public PriorityFutureTask(Callable<V> callable, int priority, int sequence) {
        super(callable);
        // A priority of -1 becomes 5. Every other value, including other negatives, is stored
        // unchanged.
        this.priority = priority == -1 ? 5 : priority;
        this.sequence = sequence;
    }

    public int getPriority() {
        return this.priority;
    }

    /**
     * Higher priorities sort first: priority 8 against 3 returns -1, and 3 against 8 returns 1.
     * sequence is never consulted, so equal priorities compare as 0.
     */
    public int comparePriority(PriorityFutureTask task) {
        if (getPriority() < task.getPriority()) {
            return 1;
        }
        if (getPriority() > task.getPriority()) {
            return -1;
        }
        return 0;
    }

    @Override// java.lang.Comparable
    public int compareTo(Object obj) {
        // The raw Comparable cast is unchecked, so passing anything other than a
        // PriorityFutureTask throws ClassCastException.
        return comparePriority((PriorityFutureTask) obj);
    }

    public PriorityFutureTask(Runnable runnable, V v, int priority, int sequence) {
        super(runnable, v);
        this.priority = priority == -1 ? 5 : priority;
        this.sequence = sequence;
    }
}
