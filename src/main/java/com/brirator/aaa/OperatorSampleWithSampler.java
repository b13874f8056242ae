/*
 * RxJava 1 operator that passes downstream only the latest source item, once per emission of the
 * sampler observable. A shared AtomicReference slot holds the newest source item, and each sampler
 * tick takes it out. Both subscribers write downstream through one SerializedSubscriber, so items
 * and terminal events coming from two threads are serialized. When either side terminates, the
 * other side is unsubscribed. On completion, any item still held is flushed first.
 */
package com.brirator.aaa;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.observers.SerializedSubscriber;

import java.util.concurrent.atomic.AtomicReference;

public final class OperatorSampleWithSampler<T, U> implements Observable.Operator<T, T> {
    final Observable<U> sampler;

    /**
     * This sentinel marks the slot as empty, so a null source item can still be held and emitted.
     */
    static final Object EMPTY = new Object();

    public OperatorSampleWithSampler(Observable<U> sampler) {
        this.sampler = sampler;
    }

    @Override
    public Subscriber<? super T> call(Subscriber<? super T> t) {
        final SerializedSubscriber<T> serial = new SerializedSubscriber<T>(t);

        final AtomicReference<Object> current = new AtomicReference<Object>(EMPTY);

        // the main subscriber is created after the sampler subscriber, so it is reached through this reference
        final AtomicReference<Subscription> mainRef = new AtomicReference<Subscription>();

        final Subscriber<U> output = new Subscriber<U>() {

            @Override
            public void onNext(U t) {
                // getAndSet both reads and clears the slot. Source 1, 2 then a tick emits 2; a
                // second tick with nothing new emits nothing.
                Object localValue = current.getAndSet(EMPTY);
                if (localValue != EMPTY) {
                    @SuppressWarnings("unchecked")
                    T v = (T)localValue;
                    serial.onNext(v);
                }

            }

            @Override
            public void onError(Throwable e) {
                serial.onError(e);
                mainRef.get().unsubscribe();
            }

            @Override
            public void onCompleted() {
                // if the sample's source completes, that's a normal termination for the main source
                onNext(null); // emit the last item
                serial.onCompleted();
                mainRef.get().unsubscribe();
            }

        };

        final Subscriber<T> main = new Subscriber<T>() {

            @Override
            public void onNext(T t) {
                current.set(t);
            }

            @Override
            public void onError(Throwable e) {
                serial.onError(e);
                output.unsubscribe();
            }

            @Override
            public void onCompleted() {
                output.onNext(null);
                serial.onCompleted();
                output.unsubscribe();
            }

        };

        // main is set before the sampler is subscribed, so a sampler error or completion can
        // always reach it through mainRef.
        mainRef.lazySet(main);

        t.add(main);
        t.add(output);

        // Only the sampler is subscribed here; the caller subscribes the returned main subscriber
        // to the source.
        sampler.unsafeSubscribe(output);

        return main;
    }
}
