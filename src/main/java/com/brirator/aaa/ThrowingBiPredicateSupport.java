/*
 * Builds combined ThrowingBiPredicates: and makes a CombinedBiPredicate, negate wraps in an
 * inverting predicate, and or is built from these two by De Morgan's law.
 */
package com.brirator.aaa;

/** The and (CombinedBiPredicate), or and negation of ThrowingBiPredicates. */
final class ThrowingBiPredicateSupport {
    private ThrowingBiPredicateSupport() {
    }

    static ThrowingBiPredicate and(ThrowingBiPredicate first, ThrowingBiPredicate second) {
        return new CombinedBiPredicate(first, second);
    }

    /** Either holds when not both fail. */
    static ThrowingBiPredicate or(ThrowingBiPredicate first, ThrowingBiPredicate second) {
        return negate(and(negate(first), negate(second)));
    }

    static ThrowingBiPredicate negate(final ThrowingBiPredicate predicate) {
        return new ThrowingBiPredicate() {
            @Override
            public ThrowingBiPredicate and(ThrowingBiPredicate other) {
                return ThrowingBiPredicateSupport.and(this, other);
            }

            @Override
            public ThrowingBiPredicate negate() {
                // Negating a negation returns the wrapped predicate, not a double wrapper.
                return predicate;
            }

            @Override
            public ThrowingBiPredicate or(ThrowingBiPredicate other) {
                return ThrowingBiPredicateSupport.or(this, other);
            }

            @Override
            public boolean test(Object t, Object u) throws Throwable {
                // Exceptions from the wrapped test pass through unchanged.
                return !predicate.test(t, u);
            }
        };
    }

    static boolean testBoth(ThrowingBiPredicate first, ThrowingBiPredicate second, Object t, Object u) throws Throwable {
        // Short-circuits: when first fails, second is never tested and so can't throw.
        return first.test(t, u) && second.test(t, u);
    }
}
