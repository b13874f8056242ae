/*
 * RxJava 1 operator that splits the source into consecutive windows, each a UnicastSubject. A new
 * window starts every time the boundary observable emits. All window work is serialized with an
 * emitter loop under lock: a call that finds emitting false does the work and drains the queue,
 * while concurrent calls only append a value, BOUNDARY_MARKER or terminal notification.
 * BoundarySubscriber turns each boundary item into drain(), which closes the current window and
 * emits a new one. Both subscribers request an unbounded amount.
 */
package com.brirator.aaa;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.internal.operators.NotificationLite;
import rx.observers.SerializedSubscriber;
import rx.subjects.UnicastSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class OperatorWindowWithObservable<T, U> implements Observable.Operator<Observable<T>, T> {
    final Observable<U> boundarySource;

    /**
     * This queue marker is distinct from every source item and from the NotificationLite terminal
     * objects.
     */
    static final Object BOUNDARY_MARKER = new Object();

    public OperatorWindowWithObservable(Observable<U> boundarySource) {
        this.boundarySource = boundarySource;
    }

    @Override
    public Subscriber<? super T> call(final Subscriber<? super Observable<T>> child) {
        final WindowSubscriber<T> window = new WindowSubscriber<T>(child);

        final BoundarySubscriber<T, U> boundary = new BoundarySubscriber<T, U>(window);

        child.add(window);
        child.add(boundary);

        // The first window is opened and emitted before the boundary source is subscribed, so the
        // child always gets an initial window.
        window.drain();

        boundarySource.unsafeSubscribe(boundary);

        return window;
    }

    static final class BoundarySubscriber<T, U> extends Subscriber<U> {
        final WindowSubscriber<T> parent;
        public BoundarySubscriber(WindowSubscriber<T> parent) {
            this.parent = parent;
        }

        @Override
        public void onStart() {
            request(Long.MAX_VALUE);
        }

        @Override
        public void onNext(U t) {
            parent.drain();
        }

        @Override
        public void onError(Throwable e) {
            parent.onError(e);
        }

        @Override
        public void onCompleted() {
            parent.onCompleted();
        }
    }

    static final class WindowSubscriber<T> extends Subscriber<T> {

        final Subscriber<? super Observable<T>> child;

        /**
         * The lock guards emitting and queue. currentWindow and windowObservable are touched only
         * by the thread that set emitting to true.
         */
        final Object lock;

        boolean emitting;
        Observer<T> currentWindow;
        Observable<T> windowObservable;

        List<Object> queue;

        public WindowSubscriber(Subscriber<? super Observable<T>> child) {
            this.child = new SerializedSubscriber<Observable<T>>(child);
            this.lock = new Object();
        }

        @Override
        public void onStart() {
            request(Long.MAX_VALUE);
        }

        /**
         * Completes the open window first, then the child, and then stops receiving source items.
         */
        void completeWindow() {
            Observer<T> s = currentWindow;
            currentWindow = null;
            windowObservable = null;
            if (s != null) {
                s.onCompleted();
            }

            child.onCompleted();
            unsubscribe();
        }

        void openWindow() {
            // A UnicastSubject allows only one subscriber per window.
            UnicastSubject<T> us = UnicastSubject.create();
            currentWindow = us;
            windowObservable = us;
        }

        /**
         * Source a, b, boundary, c ends the first window after a and b; the second window is
         * emitted and receives c.
         */
        void emitWindowBoundary() {
            Observer<T> s = currentWindow;
            if (s != null) {
                s.onCompleted();
            }
            openWindow();

            child.onNext(windowObservable);
        }

        /**
         * Values that arrive when no window is open, after a terminal event, are dropped.
         */
        void emitValue(T value) {
            Observer<T> s = currentWindow;
            if (s != null) {
                s.onNext(value);
            }
        }

        void errorWindow(Throwable e) {
            Observer<T> s = currentWindow;
            currentWindow = null;
            windowObservable = null;

            if (s != null) {
                s.onError(e);
            }

            child.onError(e);

            unsubscribe();
        }

        /**
         * Entries are replayed in arrival order. The first error or completion ends the replay,
         * and any later entries are discarded.
         */
        void drainQueue(List<Object> vs) {
            if ((vs == null)) {
                return;
            }
            for (Object v : vs) {
                if (v == BOUNDARY_MARKER) {
                    emitWindowBoundary();
                    continue;
                }
                if (NotificationLite.isError(v)) {
                    errorWindow(NotificationLite.getError(v));
                    break;
                }
                if (NotificationLite.isCompleted(v)) {
                    completeWindow();
                    break;
                }
                @SuppressWarnings("unchecked")
                T o = (T)v;
                emitValue(o);
            }
        }

        /**
         * Emitter loop for a boundary. It replays the queued entries, emits its own boundary once,
         * and then checks again for entries queued meanwhile. emitting is cleared in the same
         * locked block that finds the queue empty, so no entry can be queued without a drainer.
         */
        void drain() {
            List<Object> localQueue;

            // while another call is emitting, only queue the boundary for it
            synchronized (lock) {
                if (emitting) {
                    if (queue == null) {
                        queue = new ArrayList<Object>();
                    }

                    queue.add(BOUNDARY_MARKER);
                    return;
                }
                localQueue = queue;
                queue = null;
                emitting = true;
            }

            boolean once = true;
            // On a normal exit, emitting was already cleared under the lock. If a throw escapes,
            // the finally block clears it so that later calls are not locked out forever.
            boolean skipFinal = false;
            try {
                do {
                    drainQueue(localQueue);
                    if (once) {
                        once = false;
                        emitWindowBoundary();
                    }

                    synchronized (lock) {
                        localQueue = queue;
                        queue = null;
                        if (localQueue == null) {
                            emitting = false;
                            skipFinal = true;
                            return;
                        }
                    }
                } while (!child.isUnsubscribed());
            } finally {
                if (!skipFinal) {
                    synchronized (lock) {
                        emitting = false;
                    }
                }
            }

        }

        /**
         * Same emitter loop as drain, except that the owned action is emitting t into the current
         * window.
         */
        @Override
        public void onNext(T t) {
            List<Object> localQueue;

            // while another call is emitting, only queue the value for it
            synchronized (lock) {
                if (emitting) {
                    if (queue == null) {
                        queue = new ArrayList<Object>();
                    }

                    queue.add(t);
                    return;
                }
                localQueue = queue;
                queue = null;
                emitting = true;
            }

            boolean once = true;
            boolean skipFinal = false;
            try {
                do {
                    drainQueue(localQueue);
                    if (once) {
                        once = false;
                        // t goes out after the entries that were queued before it, which keeps
                        // arrival order.
                        emitValue(t);
                    }

                    synchronized (lock) {
                        localQueue = queue;
                        queue = null;
                        if (localQueue == null) {
                            emitting = false;
                            skipFinal = true;
                            return;
                        }
                    }
                } while (!child.isUnsubscribed());
            } finally {
                if (!skipFinal) {
                    synchronized (lock) {
                        emitting = false;
                    }
                }
            }

        }

        @Override
        public void onError(Throwable e) {
            synchronized (lock) {
                if (emitting) {
                    // The error replaces the whole queue, so values and boundaries still pending
                    // are discarded in its favour.
                    queue = Collections.<Object>singletonList(
                            NotificationLite.error(e));
                    return;
                }
                queue = null;
                emitting = true;
            }

            errorWindow(e);
        }

        @Override
        public void onCompleted() {
            List<Object> localQueue;

            synchronized (lock) {
                if (emitting) {
                    if (queue == null) {
                        queue = new ArrayList<Object>();
                    }

                    queue.add(NotificationLite.completed());
                    return;
                }
                localQueue = queue;
                queue = null;
                emitting = true;
            }
            // Queued entries are replayed before completing. A throw during the replay is reported
            // as an error instead of a completion.
            try {
                drainQueue(localQueue);
            } catch (Throwable e) {
                errorWindow(e);
                return;
            }

            completeWindow();
        }

    }
}
