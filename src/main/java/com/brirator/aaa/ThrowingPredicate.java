package com.brirator.aaa;

/**
 * A predicate whose {@code test} may throw a checked exception.
 *
 * @param <T> Type.
 * @param <E> Throwable (checked exception).
 */
public interface ThrowingPredicate<T, E extends Throwable> {
  /**
   * TRUE and FALSE are raw-typed shared constants. Assigning them to parameterized predicates
   * raises unchecked warnings, and their behaviour lies in their own classes.
   */
  ThrowingPredicate FALSE = FalsePredicate.INSTANCE;

  ThrowingPredicate TRUE = ForwardingPredicate.INSTANCE;

  /**
   * AND the other {@link ThrowingPredicate}.
   *
   * @param other The other {@link ThrowingPredicate}.
   * @return result.
   */
  ThrowingPredicate<T, E> and(ThrowingPredicate<? super T, E> other);

  /**
   * NOTs.
   *
   * @return result.
   */
  ThrowingPredicate<T, E> negate();

  /**
   * OR the other {@link ThrowingPredicate}.
   *
   * @param other The other {@link ThrowingPredicate}.
   * @return result.
   */
  ThrowingPredicate<T, E> or(ThrowingPredicate<? super T, E> other);

  /**
   * Evaluate predicate.
   *
   * @param t The value to test.
   * @return result.
   * @throws E Thrown on error.
   */
  boolean test(T t) throws E;
}
