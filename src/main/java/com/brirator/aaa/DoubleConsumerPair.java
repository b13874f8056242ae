/*
 * Combines two DoubleSink instances into one, passing each accepted value to both via
 * DoubleSinks.acceptBoth and chaining further sinks via DoubleSinks.andThen.
 */
package com.brirator.aaa;

public final class DoubleConsumerPair implements DoubleSink {
    public final DoubleSink first;
    public final DoubleSink second;

    public DoubleConsumerPair(final DoubleSink first, final DoubleSink second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final void accept(final double x) {
        DoubleSinks.acceptBoth(first, second, x);
    }

    @Override
    public DoubleSink andThen(final DoubleSink after) {
        return DoubleSinks.andThen(this, after);
    }
}
