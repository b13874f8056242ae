/*
 * Combines ThrowingPredicates into Combined objects. and and or differ only in a flag saying which
 * operator applies, and negation stores no second test. Each Combined's own and, or and negate
 * wrap it again through this class.
 */
package com.brirator.aaa;

/** The and, or and negation of ThrowingObjectPredicates, and the test of ForwardingPredicate, which holds for all. */
final class PredicateDefaults {
    private PredicateDefaults() {
    }

    static boolean evaluate(Object t) {
        return true;
    }

    static ThrowingObjectPredicate and(ThrowingPredicate first, ThrowingPredicate second) {
        return new Combined(first, second, true);
    }

    static ThrowingObjectPredicate or(ThrowingPredicate first, ThrowingPredicate second) {
        return new Combined(first, second, false);
    }

    static ThrowingObjectPredicate negate(ThrowingPredicate predicate) {
        return new Combined(predicate, null, false);
    }

    /** Both tests (all), either test, or (second null) the negated first test. */
    private static final class Combined implements ThrowingObjectPredicate {
        private final ThrowingPredicate first, second;
        /**
         * True for and, false for or; unused when second is null.
         */
        private final boolean all;

        Combined(ThrowingPredicate first, ThrowingPredicate second, boolean all) {
            this.first = first;
            this.second = second;
            this.all = all;
        }

        @Override
        public ThrowingObjectPredicate and(ThrowingObjectPredicate other) {
            return PredicateDefaults.and(this, other);
        }

        @Override
        public ThrowingObjectPredicate negate() {
            // Negating a Combined wraps it again, so two negations run two inversions rather than
            // returning the original.
            return PredicateDefaults.negate(this);
        }

        @Override
        public ThrowingObjectPredicate or(ThrowingObjectPredicate other) {
            return PredicateDefaults.or(this, other);
        }

        @Override
        public boolean test(Object t) throws Throwable {
            if (second == null) return !first.test(t);
            // Java short-circuiting applies: and skips second when first fails, or skips it when
            // first holds, so second's exceptions surface only when second runs.
            return all ? first.test(t) && second.test(t) : first.test(t) || second.test(t);
        }
    }
}
