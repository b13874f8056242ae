/*
 * Races the source Completable against the lifecycle Observable with amb, so whichever terminates
 * first decides the result and the other is unsubscribed.
 */
package com.brirator.aaa;

import java.util.concurrent.CancellationException;

import rx.Completable;
import rx.Observable;
import rx.functions.Func1;

/** Ends a Completable with a CancellationException once the lifecycle emits. */
final class UntilLifecycleCompletableTransformer<T> implements Completable.Transformer {
    final Observable<T> lifecycle;

    UntilLifecycleCompletableTransformer(Observable<T> lifecycle) {
        this.lifecycle = lifecycle;
    }

    @Override
    public Completable call(Completable source) {
        return Completable.amb(source, lifecycle.flatMap(new Func1<T, Observable<Object>>() {
            @Override
            public Observable<Object> call(T event) {
                // The first lifecycle item becomes this error; if the lifecycle completes with no
                // item, the race completes normally instead.
                return Observable.error(new CancellationException());
            }
        }).toCompletable());
    }
}
