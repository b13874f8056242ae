/*
 * Builds combined and negated ThrowingPredicate2 values for tests on doubles. The or operation is
 * made from and and negate by De Morgan's law. The negation wrapper routes its own and/or calls
 * back through these helpers, so chains stay built from the same pieces.
 */
package com.brirator.aaa;

/** The and (CombinedDoublePredicate), or and negation of ThrowingPredicate2s. */
final class DoublePredicateSupport {
    private DoublePredicateSupport() {
    }

    static ThrowingPredicate2 and(ThrowingPredicate2 first, ThrowingPredicate2 second) {
        return new CombinedDoublePredicate(first, second);
    }

    /** Either holds when not both fail. */
    static ThrowingPredicate2 or(ThrowingPredicate2 first, ThrowingPredicate2 second) {
        // For example, with first true and second false: negate(first) is false, so the inner and
        // is false, and the outer negation gives true.
        return negate(and(negate(first), negate(second)));
    }

    static ThrowingPredicate2 negate(final ThrowingPredicate2 predicate) {
        return new ThrowingPredicate2() {
            @Override
            public ThrowingPredicate2 and(ThrowingPredicate2 other) {
                return DoublePredicateSupport.and(this, other);
            }

            @Override
            public ThrowingPredicate2 negate() {
                // Negating a negation unwraps to the original predicate instead of stacking
                // another wrapper.
                return predicate;
            }

            @Override
            public ThrowingPredicate2 or(ThrowingPredicate2 other) {
                return DoublePredicateSupport.or(this, other);
            }

            @Override
            public boolean test(double value) throws Throwable {
                // Any Throwable from the wrapped predicate passes through unchanged.
                return !predicate.test(value);
            }
        };
    }

    static boolean combinedTest(ThrowingPredicate2 first, ThrowingPredicate2 second, double value) throws Throwable {
        // Short-circuits: second is not tested when first returns false, and a throw from first
        // ends the test before second runs.
        return first.test(value) && second.test(value);
    }
}
