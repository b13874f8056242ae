package com.brirator.aaa;

/**
 * Emissions pass through a SerializingObserver around source, while subscribers attach straight to
 * source, so hasSubscribers reflects the source.
 */
public class GuardedSubject<T, R> extends StreamSubject<T, R> {
  private final StreamSubject<T, R> source;
  private final SerializingObserver<T> safeSubscriber;

  public GuardedSubject(StreamSubject<T, R> source) {
    // The handler runs before this.source is assigned, so it captures the constructor parameter.
    super(new Observable3.SubscribeHandler<R>() {
      @Override public void call(StreamSubscriber<? super R> subscriber) {
        source.subscribeDirect(subscriber);
      }
    });

    this.source = source;
    safeSubscriber = new SerializingObserver<T>(source);
  }

  @Override
  public boolean hasSubscribers() {
    return source.hasSubscribers();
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
