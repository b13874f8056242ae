/*
 * Applies RxJava's Single.takeUntil: the lifecycle's first item ends the Single with a
 * CancellationException in place of its value.
 */
package com.brirator.aaa;

import rx.Observable;
import rx.Single;

/** Lets a Single's item through only until the lifecycle emits. */
final class UntilLifecycleSingleTransformer<T, R> implements Single.Transformer<T, T> {
    final Observable<R> lifecycle;

    UntilLifecycleSingleTransformer(Observable<R> lifecycle) {
        this.lifecycle = lifecycle;
    }

    @Override
    public Single<T> call(Single<T> source) {
        return source.takeUntil(lifecycle);
    }
}
