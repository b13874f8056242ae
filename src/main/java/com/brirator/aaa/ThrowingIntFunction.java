package com.brirator.aaa;

/**
 * Passes the value to {@link CheckedIntFunctionSupport#apply} and returns null;
 * checked exceptions are rethrown unchecked.
 */
public final class ThrowingIntFunction implements CheckedIntFunction {
    /**
     * This is the only instance, since the constructor is private and there is no state.
     */
    public static final ThrowingIntFunction INSTANCE = new ThrowingIntFunction();

    private ThrowingIntFunction() {
    }

    @Override
    public final Object apply(int value) {
        try {
            CheckedIntFunctionSupport.apply(value);
            // The result is always null, whatever apply did.
            return null;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * T is inferred as RuntimeException, so checked exceptions escape undeclared and unwrapped.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
