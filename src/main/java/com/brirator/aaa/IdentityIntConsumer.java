package com.brirator.aaa;

/**
 * An instance will always return its input parameter.
 *
 */
public final class IdentityIntConsumer implements IntOperator {

    /**
     * The singleton instance for {@code IdentityIntConsumer}.
     */
    public static final IdentityIntConsumer INSTANCE = new IdentityIntConsumer();

    // private to disallow instantiation
    private IdentityIntConsumer() {
    }

    @Override
    public final int applyAsInt(int x) {
        try {
            // check may throw; the throwable is rethrown unwrapped.
            IntOperatorSupport.check(x);
            return x;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    @Override
    public IntOperator andThen(IntOperator after) {
        // Composition is delegated to IntOperatorSupport for both orders.
        return IntOperatorSupport.andThen(this, after);
    }

    @Override
    public IntOperator compose(IntOperator before) {
        return IntOperatorSupport.compose(this, before);
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
