package com.brirator.aaa;

/**
 * An int-to-double function that may throw {@code E}.
 *
 * @param <E> Error type.
 */
@FunctionalInterface
public interface ThrowingIntToDoubleFunction<E extends Throwable> {
    /**
     * This is a raw-typed shared method reference. Using it for a specific E raises an unchecked
     * warning.
     */
    ThrowingIntToDoubleFunction NOP = ThrowingIntToDoubleSupport::nop;

    /**
     * Apply the function.
     *
     * @param value Value.
     * @return Result.
     * @throws E If an error occurs.
     */
    double applyAsDouble(int value) throws E;
}
