/*
 * Shared constant predicate over doubles that rejects every value, NaN included. and() returns
 * itself, or() hands back the other operand, and negate() gives the always-true singleton, so
 * combining never creates objects.
 */
package com.brirator.aaa;

/** ThrowingPredicate2.FALSE: false for every value. */
final class AlwaysFalseDoublePredicate implements ThrowingPredicate2 {
    static final AlwaysFalseDoublePredicate INSTANCE = new AlwaysFalseDoublePredicate();

    @Override
    public ThrowingPredicate2 and(ThrowingPredicate2 other) {
        return this;
    }

    @Override
    public ThrowingPredicate2 negate() {
        return AlwaysTrueDoublePredicate.INSTANCE;
    }

    @Override
    public ThrowingPredicate2 or(ThrowingPredicate2 other) {
        return other;
    }

    @Override
    public boolean test(double value) {
        return false;
    }
}
