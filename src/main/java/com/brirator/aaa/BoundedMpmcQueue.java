package com.brirator.aaa;

import java.util.Objects;

/**
 * Lock-free bounded queue shared by many producers and consumers. Each slot has a sequence number
 * that tells producers and consumers whose turn it is. Example with capacity 4: a producer at
 * index 5 uses slot 1, which it finds at seq 5, and publishes it as seq 6. The consumer at index 5
 * sees 6 == 5 + 1, takes the element and sets seq 9, which is what the producer at index 9 waits
 * for.
 */
@ClassMarker
public class BoundedMpmcQueue<E> extends SequencedArrayQueueBase<E> {
    long pad0;
    long pad1;
    long pad2;
    long pad3;
    long pad4;
    long pad5;
    long pad6;
    long pad7;
    long pad8;
    long pad9;
    long pad10;
    long pad11;
    long pad12;
    long pad13;
    long pad14;


    /**
     * @param capacity the maximum capacity of this queue
     */
    public BoundedMpmcQueue(final int capacity) {
        // Capacity 1 would make a consumer's release value (index + 1) equal a producer's publish
        // value, so a slot's state could not be told apart.
        super(Math.max(2, capacity));
    }

    @Override
    public boolean isEmpty() {
        // A snapshot of both indices; it may be stale as soon as it returns under concurrent use.
        return loadConsumerIndex() == loadProducerIndex();
    }

    @Override
    public boolean offer(E e) {
        Objects.requireNonNull(e, "Null is not a valid element");
        long pSeq;
        final long capacity = mask + 1;
        final long[] seqBuffer = this.sequenceBuffer;
        // Starts at Long.MIN_VALUE so the first slot that looks full always reads the real
        // consumer index.
        long cReusableValue = Long.MIN_VALUE;
        do {
            pSeq = loadProducerIndex();
            final long seqOffset = sequenceOffset(pSeq);
            final long seq = loadSequence(seqBuffer, seqOffset);
            // 0 means the slot is free for this lap. Negative means it still holds the previous
            // lap's element. Positive means another producer already took pSeq, so the index is
            // reloaded.
            final long diff = seq - pSeq;
            if (diff == 0) { // slot is available for write
                // After a successful CAS only this producer owns the slot. The element must be
                // stored before the sequence, because consumers take the slot as soon as they see
                // seq == index + 1.
                final long nextProducerIndex = pSeq + 1;
                // attempt to claim the slot
                if (casProducerIndex(pSeq, nextProducerIndex)) {
                    // successful write
                    storeElement(elementOffset(pSeq), e);
                    // Increment sequence by 1 for availability by consumer.
                    storeSequence(seqBuffer, seqOffset, nextProducerIndex);

                    return true;
                }
                // retry
            } else if (diff < 0 && (pSeq - capacity) >= cReusableValue) { // full
                // a consumer is still working on the slot one full lap behind
                cReusableValue = loadConsumerIndex();
                if ((pSeq - capacity) >= cReusableValue) { // full
                    return false;
                }
            }
            // else diff > 0 indicates that the batch range is not available
            // retry
        } while (true);
    }

    @Override
    public E peek() {
        do {
            final long cIndex = loadConsumerIndex();
            final E e = loadElement(elementOffset(cIndex));
            // A null element with unequal indices means a producer has claimed the slot but not
            // stored into it yet, so spin. Null is returned only when the queue looked empty.
            if (null != e || cIndex == loadProducerIndex()) {
                return e;
            }
        } while (true);
    }

    @Override
    public E poll() {
        final long[] seqBuffer = this.sequenceBuffer;
        // Starts at -1 so the first slot that looks empty always reads the real producer index;
        // later passes reuse the cached value.
        long cReusableValue = -1;
        do {
            final long cIndex = loadConsumerIndex();
            final long seqOffset = sequenceOffset(cIndex);
            final long seq = loadSequence(seqBuffer, seqOffset);

            final long nextIndex = cIndex + 1;
            final long diff = seq - nextIndex;
            if (diff == 0) // slot is available for availability w.r.t. consumers
            {
                // attempt to claim the slot
                if (casConsumerIndex(cIndex, nextIndex)) {
                    // successful read
                    final long index = elementOffset(cIndex);
                    final E e = loadElement(index);
                    // Clear slot for GC.
                    storeElement(index, null);
                    // Increment sequence by capacity for availability by producer on next lap.
                    storeSequence(seqBuffer, seqOffset, cIndex + mask + 1);
                    return e;
                }
                // retry
            } else if (diff < 0 && cIndex >= cReusableValue) { // empty
                // a producer is still claiming the slot
                cReusableValue = loadProducerIndex();
                // The indices differ while the slot isn't published yet: a producer is between its
                // CAS and its stores, so keep spinning.
                if (cIndex == cReusableValue) {
                    return null; // empty
                }
            }
        } while (true);
    }

    @Override
    public int size() {
        // Retries until the consumer index reads the same before and after the producer read, so
        // the difference comes from a consistent pair.
        long before = loadConsumerIndex();
        do {
            long after = loadProducerIndex();
            long currentConsumerSequence = loadConsumerIndex();
            if (before == currentConsumerSequence) {
                return (int) (after - currentConsumerSequence);
            }

            before = currentConsumerSequence;
        } while (true);
    }
}
