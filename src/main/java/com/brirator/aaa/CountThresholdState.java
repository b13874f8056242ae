/*
 * Circuit-breaker state that opens once a running count, raised by incrementAndCheckState, passes
 * limit. close resets the count to zero.
 */
package com.brirator.aaa;

import java.util.concurrent.atomic.AtomicLong;

public class CountThresholdState extends CircuitBreakerState<Long> {

    private static final long INITIAL_COUNT = 0;

    // opens once the count exceeds it.
    private final long limit;
    private final AtomicLong count = new AtomicLong(INITIAL_COUNT);

    public CountThresholdState(long limit) {
        this.limit = limit;
    }

    @Override
    public boolean checkState() {
        return isOpen();
    }

    @Override
    public boolean incrementAndCheckState(Long delta) {

        // A limit of zero opens on the first call, even for a delta of zero.
        if (limit == 0) {
            open();
        }


        // With limit 5, deltas 3 then 3 reach 6, so the second call opens.
        if (count.addAndGet(delta) > limit) {
            open();
        }

        return checkState();
    }

    @Override
    public void close() {
        super.close();

        count.set(INITIAL_COUNT);
    }

    public long getLimit() {
        return limit;
    }
}
