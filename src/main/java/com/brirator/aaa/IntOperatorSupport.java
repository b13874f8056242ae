/*
 * Builds chained IntOperators; each chain's own andThen and compose call back here, so longer
 * chains nest as pairs.
 */
package com.brirator.aaa;

/** The chaining of IntOperators, and the check IdentityIntConsumer runs on each value (it accepts every int). */
final class IntOperatorSupport {
    private IntOperatorSupport() {
    }

    static void check(int x) {
    }

    /** first, then second. */
    static IntOperator andThen(final IntOperator first, final IntOperator second) {
        return new IntOperator() {
            @Override
            public int applyAsInt(int x) {
                // Example: first x+1 and second x*2 turn 3 into 8.
                return second.applyAsInt(first.applyAsInt(x));
            }

            @Override
            public IntOperator andThen(IntOperator after) {
                return IntOperatorSupport.andThen(this, after);
            }

            @Override
            public IntOperator compose(IntOperator before) {
                // before goes first, so the chain runs before and then this whole chain.
                return IntOperatorSupport.andThen(before, this);
            }
        };
    }

    /** before, then operator. */
    static IntOperator compose(IntOperator operator, IntOperator before) {
        // Swaps the order: before's result feeds operator.
        return andThen(before, operator);
    }
}
