package com.brirator.aaa;

/**
 * A consumer whose {@code accept} may throw {@code E}.
 */
public interface ThrowingConsumer<T, E extends Throwable> {
    /**
     * This is a raw-typed shared instance. Assigning it to a parameterized type raises an
     * unchecked warning.
     */
    ThrowingConsumer NOP = DefaultThrowingConsumer.INSTANCE;

    /**
     * Accept the argument.
     *
     * @param t Argument.
     * @throws E If an error occurs.
     */
    void accept(T t) throws E;

    ThrowingConsumer<T, E> andThen(ThrowingConsumer<? super T, E> after);
}
