package com.brirator.aaa;

public final class TimeIntervalOperator<T>
        implements Observable3.Operator<Timed<T>, T> {

    final AbstractHolder scheduler;

    public TimeIntervalOperator(AbstractHolder scheduler) {
        this.scheduler = scheduler;
    }

    @Override public Subscriber<? super T> call(final Subscriber<? super Timed<T>> child) {
        return new Subscriber<T>(child) {
            private long lastTimestamp = scheduler.now();

            @Override public void onCompleted() {
                child.onCompleted();
            }

            @Override public void onError(Throwable e) {
                child.onError(e);
            }

            @Override public void onNext(T t) {
                long now = scheduler.now();
                child.onNext(new Timed<T>(now - lastTimestamp, t));
                lastTimestamp = now;
            }
        };
    }
}
