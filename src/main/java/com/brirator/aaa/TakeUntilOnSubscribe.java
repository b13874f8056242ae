package com.brirator.aaa;

public final class TakeUntilOnSubscribe<T> implements Observable2.OnSubscribe<T> {
    final Observable2<? extends T> source;
    final Observable3<?> notifier;

    public TakeUntilOnSubscribe(Observable2<? extends T> source, Observable3<?> notifier) {
        this.source = source;
        this.notifier = notifier;
    }

    @Override
    public void call(final SingleSubscriber<? super T> child) {
        final SingleSubscriber<T> wrapped = new SingleSubscriber<T>() {

            @Override
            public void onSuccess(T value) {
                child.onSuccess(value);
            }

            @Override
            public void onError(Throwable e) {
                child.onError(e);
            }

        };

        final CompositeSubscription composite = new CompositeSubscription();
        child.add(composite);

        Subscriber<Object> so = new Subscriber<Object>() {

            boolean done;

            @Override
            public void onError(Throwable e) {
                if (done) {
                    Exceptions.reportUndeliverable(e);
                } else {
                    done = true;
                    wrapped.onError(e);
                }
            }

            @Override
            public void onCompleted() {
                if (done) {
                    return;
                }
                done = true;
                composite.add(wrapped);
                source.subscribeSingle(wrapped);
            }

            @Override
            public void onNext(Object t) {
                onCompleted();
            }

        };

        composite.add(so);
        notifier.subscribe(so);
    }
}
