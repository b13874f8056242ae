/*
 * Backs a bounded ring queue: a power-of-two array of elements, one sequence number per slot, and
 * two atomic indexes that subclasses advance by compare-and-set and map to slots by masking.
 */
package com.brirator.aaa;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The storage of BoundedMpmcQueue: a power-of-two ring of elements, a sequence number per slot (slot i starts at i),
 * and the producer and consumer indexes.
 */
abstract class SequencedArrayQueueBase<E> extends QueueBase<E> {
    protected final long mask;
    protected final long[] sequenceBuffer;
    private final AtomicReferenceArray<E> buffer;
    private final AtomicLong producerIndex = new AtomicLong(), consumerIndex = new AtomicLong();

    SequencedArrayQueueBase(int capacity) {
        // Rounds capacity up to a power of two: 5 gives 8 and 8 stays 8; capacity must be at least
        // 2 to get a non-empty ring.
        int size = Integer.highestOneBit(capacity - 1) << 1;
        mask = size - 1;
        buffer = new AtomicReferenceArray<E>(size);
        sequenceBuffer = new long[size];
        for (int i = 0; i < size; i++) sequenceBuffer[i] = i;
    }

    protected final long loadProducerIndex() {
        return producerIndex.get();
    }

    protected final long loadConsumerIndex() {
        return consumerIndex.get();
    }

    protected final boolean casProducerIndex(long expect, long update) {
        return producerIndex.compareAndSet(expect, update);
    }

    protected final boolean casConsumerIndex(long expect, long update) {
        return consumerIndex.compareAndSet(expect, update);
    }

    protected final long sequenceOffset(long index) {
        // Maps a growing index to its slot: index 13 with size 8 gives 5; the sequence and element
        // offsets match because each slot has one sequence.
        return index & mask;
    }

    protected final long elementOffset(long index) {
        return index & mask;
    }

    protected final long loadSequence(long[] buffer, long offset) {
        // Locking the array passed in orders these plain long reads and writes across threads, so
        // callers must always pass sequenceBuffer to share one lock.
        synchronized (buffer) {
            return buffer[(int) offset];
        }
    }

    protected final void storeSequence(long[] buffer, long offset, long value) {
        synchronized (buffer) {
            buffer[(int) offset] = value;
        }
    }

    protected final E loadElement(long offset) {
        return buffer.get((int) offset);
    }

    protected final void storeElement(long offset, E e) {
        buffer.set((int) offset, e);
    }
}
