/*
 * Singleton consumer that ignores values; andThen returns the next consumer itself rather than
 * wrapping it, so no extra call is made.
 */
package com.brirator.aaa;

/** ThrowingLongConsumer.NOP: accepts and drops every value; chained after it, only the next consumer acts. */
final class NoOpLongConsumer implements ThrowingLongConsumer {
    static final NoOpLongConsumer INSTANCE = new NoOpLongConsumer();

    @Override
    public void accept(long value) {
    }

    @Override
    public ThrowingLongConsumer andThen(ThrowingLongConsumer after) {
        return after;
    }
}
