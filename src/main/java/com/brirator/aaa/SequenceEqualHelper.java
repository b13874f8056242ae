package com.brirator.aaa;

/**
 * The internal helper class holding utility methods for sequenceEqual operators.
 */
public final class SequenceEqualHelper {
    /** Utility class. */
    private SequenceEqualHelper() {
        throw new IllegalStateException("No instances!");
    }

    static final Object NO_VALUE = new Object();

    /**
     * Pads the given source sequence with the {@link #NO_VALUE} sentinel.
     * @param src the source sequence of values
     * @return the source sequence followed by the sentinel
     */
    static<T> xa3<Object> withSentinel(xa3<T> src) {
        // The trailing sentinel makes a length mismatch visible as a sentinel meeting a real
        // value.
        return xa3.R(src, xa3.i2(NO_VALUE));
    }

    /**
     * Compares two sequences of values by testing each pair of items for equality.
     * 
     * @param <T> the common value type
     * @param a the first sequence to compare
     * @param b the second sequence to compare
     * @param eq an equality function over values
     * @return a sequence emitting true if each pair of elements from both sequences are equals
     * and both sequences terminate at the same time, false if a pair of non-equal elements or
     * different termination times indices are detected.
     */
    public static<T> xa3<Boolean> sequenceEqual(xa3<? extends T> a, xa3<? extends T> b, final pc3<? super T, ? super T, Boolean> eq) {
        xa3<Object> as = withSentinel(a);
        xa3<Object> bs = withSentinel(b);
        return xa3.N6(as, bs, new pc3<Object, Object, Boolean>() {
            @Override
            @SuppressWarnings("unchecked")
            public Boolean call(Object first, Object second) {
                // Identity check: the sentinel is a private object that no real element can equal
                // by reference.
                boolean f = (first == NO_VALUE);
                boolean s = (second == NO_VALUE);
                
                // Both ended together, so the lengths match.
                if (f && s) {
                    return true;
                }
                // Only one ended. With [1,2] against [1,2,3], the sentinel meets 3 and the result
                // is false.
                if (f || s) {
                    return false;
                }
                
                return eq.call((T)first, (T)second);
            }
        }).a(yk3.c());
    }
}
