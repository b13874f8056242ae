package com.brirator.aaa;

import rx.Observable;
import rx.functions.Func2;
import rx.internal.util.UtilityFunctions;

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
    static<T> Observable<Object> withSentinel(Observable<T> src) {
        // The trailing sentinel makes a length mismatch visible as a sentinel meeting a real
        // value.
        return Observable.concat(src, Observable.just(NO_VALUE));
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
    public static<T> Observable<Boolean> sequenceEqual(Observable<? extends T> a, Observable<? extends T> b, final Func2<? super T, ? super T, Boolean> eq) {
        Observable<Object> as = withSentinel(a);
        Observable<Object> bs = withSentinel(b);
        return Observable.zip(as, bs, new Func2<Object, Object, Boolean>() {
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
        }).all(UtilityFunctions.<Boolean>identity());
    }
}
