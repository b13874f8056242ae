/*
 * Runs an action after a source Observable terminates. call wraps the downstream subscriber in
 * DoOnTerminateSubscriber, which passes every item through unchanged and, on completion or error,
 * delivers the signal downstream before invoking the action.
 */
package com.brirator.aaa;

import rx.Observable;
import rx.Subscriber;
import rx.exceptions.Exceptions;
import rx.functions.Action0;
import rx.plugins.RxJavaHooks;

public final class OnSubscribeDoOnTerminate<T> implements Observable.OnSubscribe<T> {
    final Observable<T> source;
    final Action0 onTerminate;

    public OnSubscribeDoOnTerminate(Observable<T> source, Action0 onTerminate) {
        this.source = source;
        this.onTerminate = onTerminate;
    }

    @Override
    public void call(Subscriber<? super T> t) {
        DoOnTerminateSubscriber<T> parent = new DoOnTerminateSubscriber<>(t, onTerminate);
        // Adding the wrapper to the downstream subscriber means that unsubscribing downstream also
        // unsubscribes the wrapper from the source.
        t.add(parent);
        // unsafeSubscribe skips the SafeSubscriber wrapping, so the source calls this wrapper
        // directly.
        this.source.unsafeSubscribe(parent);
    }

    static final class DoOnTerminateSubscriber<T> extends Subscriber<T> {
        final Subscriber<? super T> actual;
        final Action0 onTerminate;

        public DoOnTerminateSubscriber(Subscriber<? super T> actual, Action0 onTerminate) {
            this.actual = actual;
            this.onTerminate = onTerminate;
        }

        @Override
        public void onNext(T value) {
            actual.onNext(value);
        }

        @Override
        public void onCompleted() {
            try {
                // The finally block runs the action even when the downstream onCompleted throws,
                // and that throw still propagates after the action has run.
                actual.onCompleted();
            } finally {
                runOnTerminate();
            }
        }

        @Override
        public void onError(Throwable error) {
            try {
                actual.onError(error);
            } finally {
                runOnTerminate();
            }
        }

        /**
         * Anything thrown by onTerminate is caught and passed to Exceptions.throwIfFatal and RxJavaHooks.onError, so it never
         * escapes into the caller.
         */
        void runOnTerminate() {
            try {
                onTerminate.call();
            } catch (Throwable ex) {
                Exceptions.throwIfFatal(ex);
                RxJavaHooks.onError(ex);
            }
        }
    }

}
