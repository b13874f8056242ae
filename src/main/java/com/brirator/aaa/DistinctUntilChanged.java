/*
 * Operator that forwards an item only when its key differs from the key of the item just before
 * it; the first item always passes. Keys come either from a selector, compared with null-safe
 * equals, or from the items themselves, compared by a supplied function. Each subscription keeps
 * its own previous-key state inside the wrapping Subscriber.
 */
package com.brirator.aaa;

import rx.Observable;
import rx.Subscriber;
import rx.exceptions.Exceptions;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.internal.util.UtilityFunctions;

/**
 * Filters out those values that are deemed equal to the previous value in the sequence.
 * 
 * @param <T>
 *            the element type
 * @param <U>
 *            the intermediate key type
 */

public final class DistinctUntilChanged<T, U> implements Observable.Operator<T, T>, Func2<U, U, Boolean> {
    final Func1<? super T, ? extends U> keySelector;
    final Func2<? super U, ? super U, Boolean> comparer;
    public DistinctUntilChanged(Func1<? super T, ? extends U> keySelector) {
        this.keySelector = keySelector;
        // The comparer is this instance, so the call(U,U) method below supplies the equality test.
        this.comparer = this;
    }
    public DistinctUntilChanged(Func2<? super U, ? super U, Boolean> comparer) {
        // With the identity key, the items themselves are handed to the comparer.
        this.keySelector = (Func1) UtilityFunctions.identity();
        this.comparer = comparer;
    }
    @Override
    public Subscriber<? super T> call(final Subscriber<? super T> subscriber) {
        // Passing the downstream subscriber to the constructor chains this subscriber to it, so
        // backpressure requests flow through.
        return new Subscriber<T>(subscriber) {
            boolean hasPrevious;
            U previous;
            @Override
            public void onNext(T t) {
                U current;
                try {
                    current = keySelector.call(t);
                } catch (Throwable e) {
                    // A failing key selector hands the error to Exceptions.throwOrReport and returns without touching
                    // previous.
                    Exceptions.throwOrReport(e, subscriber, t);
                    return;
                }

                boolean isDifferent = true;
                U previousKey = previous;
                // previous is updated before comparing, so each item is compared with the one
                // directly before it even when that one was dropped. If the comparer throws, the
                // new key is already stored.
                previous = current;
                
                if (hasPrevious) {
                    try {
                        isDifferent = !comparer.call(previousKey, current);
                    } catch (Throwable e) {
                        Exceptions.throwOrReport(e, subscriber, current);
                        return;
                    }
                } else {
                    hasPrevious = true;
                }

                if (isDifferent) {
                    subscriber.onNext(t);
                } else {
                    // A dropped item used up one unit of requested demand without delivering
                    // anything, so one more is requested to keep the stream moving.
                    request(1L);
                }
            }

            @Override
            public void onError(Throwable e) {
                subscriber.onError(e);
            }

            @Override
            public void onCompleted() {
                subscriber.onCompleted();
            }

        };
    }
    @SuppressWarnings("unchecked")
    public static <T> DistinctUntilChanged<T, T> instance() {
        // The unchecked cast holds because the shared instance uses identity keys and Object
        // equality, which work for any element type.
        return (DistinctUntilChanged<T, T>)Holder.INSTANCE;
    }
    @Override
    public Boolean call(U t1, U t2) {
        // Null-safe equality: two nulls are equal, and a null against a non-null is not.
        return t1 == t2 || (t1 != null && t1.equals(t2));
    }
    /** Lazy initialization via inner-class holder. */
    static final class Holder {
        /** A singleton instance. */
        static final DistinctUntilChanged<?, ?> INSTANCE = new DistinctUntilChanged<Object, Object>(UtilityFunctions.identity());
    }
}
