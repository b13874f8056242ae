/*
 * Defers subscribing to the source Single until the notifier emits its first item or completes,
 * then relays the Single's result; a notifier error goes to the child instead. One composite tied
 * to the child holds whichever subscription is active, so unsubscribing cancels it.
 */
package com.brirator.aaa;

import rx.Observable;
import rx.Single;
import rx.SingleSubscriber;
import rx.Subscriber;
import rx.plugins.RxJavaHooks;
import rx.subscriptions.CompositeSubscription;

public final class TakeUntilOnSubscribe<T> implements Single.OnSubscribe<T> {
    final Single<? extends T> source;
    final Observable<?> notifier;

    public TakeUntilOnSubscribe(Single<? extends T> source, Observable<?> notifier) {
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

            // Ensures one outcome only, e.g. onNext then onCompleted subscribes the source once;
            // later errors go to the global hook.
            boolean done;

            @Override
            public void onError(Throwable e) {
                if (done) {
                    RxJavaHooks.onError(e);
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
                // Swapping the notifier out for the source lets a child unsubscribe reach the
                // source subscription.
                composite.remove(this);
                composite.add(wrapped);
                source.subscribe(wrapped);
            }

            @Override
            public void onNext(Object t) {
                // Any first item triggers like completion.
                onCompleted();
            }

        };

        composite.add(so);
        notifier.subscribe(so);
    }
}
