package com.brirator.aaa;

final class UntilLifecycleObservableTransformer<T, R> implements LifecycleTransformer<T> {
    final Observable3<R> lifecycle;

    public UntilLifecycleObservableTransformer(@NeverNull Observable3<R> lifecycle) {
        this.lifecycle = lifecycle;
    }

    @Override
    public Observable3<T> call(Observable3<T> source) {
        // Items flow only until the lifecycle stream emits its first item.
        return source.takeUntilEmits(lifecycle);
    }

    /**
     * Equality and hashCode depend on the lifecycle alone, so transformers bound to the same
     * lifecycle are interchangeable.
     */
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

    /**
     * The completable and single variants stop on the same lifecycle.
     */
    @NeverNull @Override
    public CompletableStream.StreamTransformer forCompletable() {
        return new UntilLifecycleCompletableTransformer<>(lifecycle);
    }

    @NeverNull
    @Override
    public Observable2.ItemTransformer<T, T> forSingle() {
        return new UntilLifecycleSingleTransformer<>(lifecycle);
    }
}
