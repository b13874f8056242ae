/*
 * Supplies predicates that ignore their argument.
 */
package com.brirator.aaa;

import com.facebook.common.internal.Predicate;

import com.facebook.infer.annotation.Nullsafe;

/**
 * Static factories for constant {@code Condition}s.
 */
@Nullsafe(Nullsafe.Mode.STRICT)
public class Predicates {
    private Predicates() {
        // Utility
    }

    public static <T> Predicate<T> alwaysFalse() {
        // Each call creates a new anonymous instance, so two results are never the same object.
        return new Predicate<T>() {
            @Override
            public boolean apply(T ignore) {
                return false;
            }
        };
    }

    /**
     * Like alwaysFalse, this returns a fresh instance on every call.
     */
    public static <T> Predicate<T> alwaysTrue() {
        return new Predicate<T>() {
            @Override
            public boolean apply(T ignore) {
                return true;
            }
        };
    }
}
