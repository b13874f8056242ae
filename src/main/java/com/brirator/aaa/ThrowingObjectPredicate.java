/*
 * Predicate interface whose combinators return its own type. The default and and or that take a
 * plain ThrowingPredicate go to PredicateDefaults, while the overloads taking this type are left
 * to implementers.
 */
package com.brirator.aaa;

/** A ThrowingPredicate on any object whose and, negate and or keep this type. */
public interface ThrowingObjectPredicate extends ThrowingPredicate {
    ThrowingObjectPredicate and(ThrowingObjectPredicate other);

    @Override
    ThrowingObjectPredicate negate();

    ThrowingObjectPredicate or(ThrowingObjectPredicate other);

    @Override
    default ThrowingPredicate and(ThrowingPredicate other) {
        return PredicateDefaults.and(this, other);
    }

    @Override
    default ThrowingPredicate or(ThrowingPredicate other) {
        return PredicateDefaults.or(this, other);
    }
}
