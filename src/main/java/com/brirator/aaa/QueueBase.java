/*
 * Lock-free queue base whose iterator throws, so inherited methods that walk it, such as contains
 * and toString, throw too.
 */
package com.brirator.aaa;

import java.util.AbstractQueue;
import java.util.Iterator;

/** The base of the lock-free queues: they can't be iterated. */
abstract class QueueBase<E> extends AbstractQueue<E> {
    @Override
    public Iterator<E> iterator() {
        throw new UnsupportedOperationException();
    }
}
