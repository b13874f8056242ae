/*
 * Consumer of primitive longs that may throw E, with andThen for chaining; NOP holds
 * NoOpLongConsumer.INSTANCE.
 */
package com.brirator.aaa;

public interface ThrowingLongConsumer<E extends Throwable> {
    ThrowingLongConsumer NOP = NoOpLongConsumer.INSTANCE;

    void accept(long value) throws E;

    ThrowingLongConsumer<E> andThen(ThrowingLongConsumer<E> after);
}
