/*
 * Delegates every Future operation to an inner FutureTask, built either from a Callable or from a
 * Runnable with a fixed result. run executes that task on whichever thread calls it. get, cancel,
 * isDone and isCancelled all report the FutureTask's state.
 */
package com.brirator.aaa;

import android.os.Handler;

import androidx.annotation.Nullable;

import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Wraps a {@link FutureTask} as a {@link ScheduledFuture}; delay and ordering are not supported.
 *
 * @param <V> Result type.
 */
public class HandlerFuture<V> implements RunnableFuture<V>, ScheduledFuture<V> {
  private final Handler handler;
  private final FutureTask<V> future;

  public HandlerFuture(Handler handler, Callable<V> callable) {
    this.handler = handler;
    this.future = new FutureTask<>(callable);
  }

  /**
   * When the runnable finishes normally, get returns result, which may be null. If the runnable
   * throws, get throws ExecutionException.
   */
  public HandlerFuture(Handler handler, Runnable runnable, @Nullable V result) {
    this.handler = handler;
    this.future = new FutureTask<>(runnable, result);
  }

  @Override
  public int compareTo(Delayed other) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    return future.cancel(mayInterruptIfRunning);
  }

  @Override
  public V get() throws InterruptedException, ExecutionException {
    return future.get();
  }

  @Override
  public long getDelay(TimeUnit unit) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isCancelled() {
    return future.isCancelled();
  }

  @Override
  public boolean isDone() {
    return future.isDone();
  }

  @Override
  public void run() {
    // get blocks until someone calls run, or until the task is cancelled. FutureTask executes its
    // body at most once, so a run after completion or cancellation does nothing.
    future.run();
  }

  @Override
  public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
    // Throws TimeoutException if run has not finished within the given time. An interrupted wait
    // throws InterruptedException.
    return future.get(timeout, unit);
  }
}
