/*
 * Wraps an RxJava Subject so that onNext, onError and onCompleted pass through a
 * SerializedObserver. Concurrent callers therefore reach the source one at a time. Subscribers
 * attach directly to the source, and hasObservers reports the source's state.
 */
package com.brirator.aaa;

import rx.Observable;
import rx.Subscriber;
import rx.observers.SerializedObserver;
import rx.subjects.Subject;

public class GuardedSubject<T, R> extends Subject<T, R> {
  private final Subject<T, R> source;
  private final SerializedObserver<T> safeSubscriber;

  public GuardedSubject(Subject<T, R> source) {
    super(new Observable.OnSubscribe<R>() {
      @Override public void call(Subscriber<? super R> subscriber) {
        // unsafeSubscribe attaches the subscriber to source without the extra SafeSubscriber
        // wrapper that subscribe would add.
        source.unsafeSubscribe(subscriber);
      }
    });

    this.source = source;
    safeSubscriber = new SerializedObserver<T>(source);
  }

  @Override
  public boolean hasObservers() {
    return source.hasObservers();
  }

  @Override
  public void onCompleted() {
    safeSubscriber.onCompleted();
  }

  @Override
  public void onError(Throwable e) {
    safeSubscriber.onError(e);
  }

  @Override
  public void onNext(T t) {
    safeSubscriber.onNext(t);
  }
}
