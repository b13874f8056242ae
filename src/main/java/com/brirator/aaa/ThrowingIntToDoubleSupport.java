/*
 * Holds a static function that ignores its int and returns zero.
 */
package com.brirator.aaa;

/** The no-op behind ThrowingIntToDoubleFunction.NOP. */
final class ThrowingIntToDoubleSupport {
    private ThrowingIntToDoubleSupport() {
    }

    static double nop(int value) {
        return 0d;
    }
}
