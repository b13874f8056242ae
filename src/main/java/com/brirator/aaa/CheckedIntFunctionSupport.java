/*
 * A class that cannot be instantiated, holding a static apply(int) that does nothing and declares
 * Throwable.
 */
package com.brirator.aaa;

/** What ThrowingIntFunction runs on each value: nothing, as its result is always null. */
final class CheckedIntFunctionSupport {
    private CheckedIntFunctionSupport() {
    }

    static void apply(int value) throws Throwable {
    }
}
