/*
 * A single method that takes an int and returns any Object.
 */
package com.brirator.aaa;

/** A function of an int. */
public interface CheckedIntFunction {
    Object apply(int value);
}
