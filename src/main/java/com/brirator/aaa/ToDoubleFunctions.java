/*
 * Static function that ignores its argument and returns zero.
 */
package com.brirator.aaa;

/** The no-op behind ThrowingToDoubleFunction.NOP. */
final class ToDoubleFunctions {
    private ToDoubleFunctions() {
    }

    static double noOp(Object value) {
        return 0d;
    }
}
