/*
 * Pairs each item with the time since the previous item, or since subscription for the first item,
 * as measured by the scheduler's clock; completion and errors pass through unchanged.
 */
package com.brirator.aaa;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.schedulers.TimeInterval;

public final class TimeIntervalOperator<T>
        implements Observable.Operator<TimeInterval<T>, T> {

    final Scheduler scheduler;

    public TimeIntervalOperator(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override public Subscriber<? super T> call(final Subscriber<? super TimeInterval<T>> child) {
        // Passing child to the constructor shares its subscription list, so unsubscribing either
        // one cancels upstream.
        return new Subscriber<T>(child) {
            // Set when the subscriber is created; with subscription at 1000 and items at 1200 and
            // 1500, the intervals are 200 and 300.
            private long lastTimestamp = scheduler.now();

            @Override public void onCompleted() {
                child.onCompleted();
            }

            @Override public void onError(Throwable e) {
                child.onError(e);
            }

            @Override public void onNext(T t) {
                long now = scheduler.now();
                child.onNext(new TimeInterval<T>(now - lastTimestamp, t));
                lastTimestamp = now;
            }
        };
    }
}
