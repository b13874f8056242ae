/*
 * Membership test for int values, answered by contains.
 */
package com.brirator.aaa;

/** A set of ints. */
public interface IntSet {
    boolean contains(int value);
}
