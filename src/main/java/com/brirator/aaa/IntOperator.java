/*
 * Int function that can be chained before or after another IntOperator.
 */
package com.brirator.aaa;

/** An int-to-int operator that chains with others. */
public interface IntOperator {
    int applyAsInt(int x);

    IntOperator andThen(IntOperator after);

    IntOperator compose(IntOperator before);
}
