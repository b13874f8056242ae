/*
 * Keeps a tripped flag that is visible across threads; subclasses decide, in checkState and
 * incrementAndCheckState, when to call open().
 */
package com.brirator.aaa;

/** The state of a circuit breaker: closed until open() trips it, closed again by close(). */
public abstract class CircuitBreakerState<T> {
    private volatile boolean open;

    public abstract boolean checkState();

    public abstract boolean incrementAndCheckState(T delta);

    protected boolean isOpen() {
        return open;
    }

    protected void open() {
        open = true;
    }

    public void close() {
        open = false;
    }
}
