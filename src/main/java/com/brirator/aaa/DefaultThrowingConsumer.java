/*
 * A stateless consumer that does nothing, kept as one shared instance.
 */
package com.brirator.aaa;

/** ThrowingConsumer.NOP: accepts and drops every value; chained after it, only the next consumer acts. */
final class DefaultThrowingConsumer implements ThrowingConsumer {
    static final DefaultThrowingConsumer INSTANCE = new DefaultThrowingConsumer();

    @Override
    public void accept(Object t) {
    }

    @Override
    public ThrowingConsumer andThen(ThrowingConsumer after) {
        // Returns after itself rather than wrapping it, which avoids an extra call layer; a null
        // after is returned as given.
        return after;
    }
}
