/*
 * Joins two ThrowingPredicate2 instances and tests a double with
 * DoublePredicateSupport.combinedTest. and, or and negate also hand off to that helper, with this
 * as the left operand.
 */
package com.brirator.aaa;

public final class CombinedDoublePredicate implements ThrowingPredicate2 {
    public final ThrowingPredicate2 first;
    public final ThrowingPredicate2 second;

    public CombinedDoublePredicate(final ThrowingPredicate2 first, final ThrowingPredicate2 second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public ThrowingPredicate2 and(final ThrowingPredicate2 other) {
        return DoublePredicateSupport.and(this, other);
    }

    @Override
    public ThrowingPredicate2 negate() {
        return DoublePredicateSupport.negate(this);
    }

    @Override
    public ThrowingPredicate2 or(final ThrowingPredicate2 other) {
        return DoublePredicateSupport.or(this, other);
    }

    @Override
    public final boolean test(final double value) {
        try {
            return DoublePredicateSupport.combinedTest(first, second, value);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable, checked or not, escapes as it is.
        // The return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
