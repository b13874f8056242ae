/*
 * Predicate over primitive doubles that may throw E. It supports and, or and negate. FALSE and
 * TRUE hold the INSTANCE singletons of AlwaysFalseDoublePredicate and AlwaysTrueDoublePredicate.
 */
package com.brirator.aaa;

public interface ThrowingPredicate2<E extends Throwable> {

    ThrowingPredicate2 FALSE = AlwaysFalseDoublePredicate.INSTANCE;

    ThrowingPredicate2 TRUE = AlwaysTrueDoublePredicate.INSTANCE;

    ThrowingPredicate2<E> and(ThrowingPredicate2<E> other);

    ThrowingPredicate2<E> negate();

    ThrowingPredicate2<E> or(ThrowingPredicate2<E> other);

    boolean test(double value) throws E;
}
