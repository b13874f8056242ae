/*
 * Static helpers: acceptBoth feeds one value to first and then second, and andThen wraps the two
 * sinks as a pair.
 */
package com.brirator.aaa;

/** Helpers of DoubleConsumerPair. */
final class DoubleSinks {
    private DoubleSinks() {
    }

    static void acceptBoth(DoubleSink first, DoubleSink second, double x) {
        first.accept(x);
        second.accept(x);
    }

    static DoubleSink andThen(DoubleSink sink, DoubleSink after) {
        return new DoubleConsumerPair(sink, after);
    }
}
