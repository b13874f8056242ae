package com.brirator.aaa;

/** ThrowingPredicate.FALSE: false for every value. */
final class FalsePredicate implements ThrowingPredicate {
    static final FalsePredicate INSTANCE = new FalsePredicate();

    @Override
    public ThrowingPredicate and(ThrowingPredicate other) {
        return this;
    }

    @Override
    public ThrowingPredicate negate() {
        return ThrowingPredicate.TRUE;
    }

    @Override
    public ThrowingPredicate or(ThrowingPredicate other) {
        return other;
    }

    @Override
    public boolean test(Object t) {
        return false;
    }
}
