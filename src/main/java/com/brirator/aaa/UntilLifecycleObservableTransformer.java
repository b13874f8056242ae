/*
 * RxJava 1 transformer that ends a source through takeUntil when the lifecycle Observable emits.
 * It passes the same lifecycle to its Completable and Single versions. equals and hashCode depend
 * only on the lifecycle, so two transformers built on one lifecycle are equal.
 */
package com.brirator.aaa;

import com.trello.rxlifecycle.LifecycleTransformer;

import javax.annotation.Nonnull;

import rx.Completable;
import rx.Observable;
import rx.Single;

final class UntilLifecycleObservableTransformer<T, R> implements LifecycleTransformer<T> {
    final Observable<R> lifecycle;

    public UntilLifecycleObservableTransformer(@Nonnull Observable<R> lifecycle) {
        this.lifecycle = lifecycle;
    }

    @Override
    public Observable<T> call(Observable<T> source) {
        // The output completes on the lifecycle's first item. An error from the lifecycle is
        // passed downstream.
        return source.takeUntil(lifecycle);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UntilLifecycleObservableTransformer<?, ?> that =
                (UntilLifecycleObservableTransformer<?, ?>) o;

        return lifecycle.equals(that.lifecycle);
    }

    @Override
    public int hashCode() {
        return lifecycle.hashCode();
    }

    @Override
    public String toString() {
        return "UntilLifecycleObservableTransformer{" + "lifecycle=" + lifecycle + '}';
    }

    @Nonnull @Override
    public Completable.Transformer forCompletable() {
        return new UntilLifecycleCompletableTransformer<>(lifecycle);
    }

    @Nonnull
    @Override
    public Single.Transformer<T, T> forSingle() {
        return new UntilLifecycleSingleTransformer<>(lifecycle);
    }
}
