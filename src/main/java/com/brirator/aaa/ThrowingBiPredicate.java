/*
 * Two-argument test that may throw, with and, or and negate building combined predicates.
 */
package com.brirator.aaa;

/** A predicate on two values whose test may throw. */
public interface ThrowingBiPredicate {
    ThrowingBiPredicate and(ThrowingBiPredicate other);

    ThrowingBiPredicate negate();

    ThrowingBiPredicate or(ThrowingBiPredicate other);

    boolean test(Object t, Object u) throws Throwable;
}
