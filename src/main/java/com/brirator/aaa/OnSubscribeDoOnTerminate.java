package com.brirator.aaa;

public final class OnSubscribeDoOnTerminate<T> implements bb3.t<T> {
    final bb3<T> source;
    final zb3 onTerminate;

    public OnSubscribeDoOnTerminate(bb3<T> source, zb3 onTerminate) {
        this.source = source;
        this.onTerminate = onTerminate;
    }

    @Override
    public void call(db3<? super T> t) {
        DoOnTerminateSubscriber<T> parent = new DoOnTerminateSubscriber<>(t, onTerminate);
        t.a(parent);
        this.source.j0(parent);
    }

    static final class DoOnTerminateSubscriber<T> extends db3<T> {
        final db3<? super T> actual;
        final zb3 onTerminate;

        public DoOnTerminateSubscriber(db3<? super T> actual, zb3 onTerminate) {
            this.actual = actual;
            this.onTerminate = onTerminate;
        }

        @Override
        public void b(T value) {
            // The finally block means onTerminate still runs when the downstream call throws.
            try {
                actual.b(value);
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
         * Anything thrown by onTerminate is caught and passed to sb3.e and nn3.I, so it never
         * escapes into the caller.
         */
        void runOnTerminate() {
            try {
                onTerminate.call();
            } catch (Throwable ex) {
                sb3.e(ex);
                nn3.I(ex);
            }
        }
    }

}
