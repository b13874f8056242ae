/*
 * Shared constant predicate over doubles that accepts every value, NaN included. and() hands back
 * the other operand, or() returns itself, and negate() gives the always-false singleton, so
 * combining never creates objects.
 */
package com.brirator.aaa;

/** ThrowingPredicate2.TRUE: true for every value. */
final class AlwaysTrueDoublePredicate implements ThrowingPredicate2 {
    static final AlwaysTrueDoublePredicate INSTANCE = new AlwaysTrueDoublePredicate();

    @Override
    public ThrowingPredicate2 and(ThrowingPredicate2 other) {
        return other;
    }

    @Override
    public ThrowingPredicate2 negate() {
        return AlwaysFalseDoublePredicate.INSTANCE;
    }

    @Override
    public ThrowingPredicate2 or(ThrowingPredicate2 other) {
        return this;
    }

    @Override
    public boolean test(double value) {
        return true;
    }
}
