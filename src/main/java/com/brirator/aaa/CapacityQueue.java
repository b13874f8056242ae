/*
 * An ArrayDeque whose offer refuses a new element once size reaches maxCapacity, returning false
 * instead of growing.
 */
package com.brirator.aaa;

import java.util.ArrayDeque;

/** A queue that starts at an initial capacity and grows up to a bound; offer fails once the bound is reached. */
public class CapacityQueue<E> extends ArrayDeque<E> {
    private final int maxCapacity;

    public CapacityQueue(int initialCapacity, int maxCapacity) {
        super(initialCapacity);
        this.maxCapacity = maxCapacity;
    }

    @Override
    public boolean offer(E e) {
        // Only offer checks the bound; the other insert methods inherited from ArrayDeque are
        // unchanged.
        return size() < maxCapacity && super.offer(e);
    }
}
