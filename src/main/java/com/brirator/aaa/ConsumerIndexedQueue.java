/*
 * Gives QueueBase subclasses a shared, mutable consumerIndex field.
 */
package com.brirator.aaa;

abstract class ConsumerIndexedQueue<E> extends QueueBase<E> {
    protected long consumerIndex;
}
