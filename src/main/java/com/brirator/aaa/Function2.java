/*
 * Single-method function interface: compute maps one A value to an R result.
 */
package com.brirator.aaa;

/** A function from A to R. */
public interface Function2<R, A> {
    R compute(A a);
}
