/*
 * Single shared predicate whose test delegates to PredicateDefaults.evaluate. It passes on any
 * throwable unchanged, even checked ones, without declaring them. and, or and negate build
 * combined predicates through PredicateDefaults, with this instance as the left or only operand.
 */
package com.brirator.aaa;

/**
 * Singleton predicate whose {@link #test} forwards to {@link PredicateDefaults#evaluate}.
 */
public final class ForwardingPredicate implements ThrowingObjectPredicate {
    public static final ForwardingPredicate INSTANCE = new ForwardingPredicate();

    private ForwardingPredicate() {}

    @Override
    public ThrowingObjectPredicate and(ThrowingObjectPredicate other) {
        return PredicateDefaults.and(this, other);
    }

    @Override
    public ThrowingObjectPredicate negate() {
        return PredicateDefaults.negate(this);
    }

    @Override
    public ThrowingObjectPredicate or(ThrowingObjectPredicate other) {
        return PredicateDefaults.or(this, other);
    }

    @Override
    public final boolean test(Object t) {
        try {
            return PredicateDefaults.evaluate(t);
        } catch (Throwable thrown) {
            // The throw is only there for the compiler, because rethrow never returns normally;
            // the original throwable is what escapes.
            throw rethrow(thrown);
        }
    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked, so the throwable is thrown as-is, whatever its real type.
        throw (T) thrown;
    }
}
