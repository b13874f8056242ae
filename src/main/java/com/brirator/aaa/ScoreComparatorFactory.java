package com.brirator.aaa;

import androidx.annotation.VisibleForTesting;
import com.facebook.cache.disk.DiskStorage;
import com.facebook.cache.disk.EntryEvictionComparator;
import com.facebook.cache.disk.EntryEvictionComparatorSupplier;

/**
 * Creates comparators that score elements based on last time accessed and the size of the element,
 * using the weights given by the caller.
 */
public class ScoreComparatorFactory implements EntryEvictionComparatorSupplier {

    private final float timeWeight;
    private final float sizeWeight;

    public ScoreComparatorFactory(float timeWeight, float sizeWeight) {
        this.timeWeight = timeWeight;
        this.sizeWeight = sizeWeight;
    }

    @VisibleForTesting
    float computeScore(DiskStorage.Entry entry, long appAge) {
        // With weights 1 and 0.5, an entry 2000 ms old and 100 in size scores 2000 + 50 = 2050.
        long timeSinceAppStart = appAge - entry.getTimestamp();
        long size = entry.getSize();
        return (timeWeight * timeSinceAppStart) + (sizeWeight * size);
    }

    @Override
    public EntryEvictionComparator get() {
        return new EntryEvictionComparator() {
            // The time is taken once per comparator, so every comparison in one sort measures age
            // from the same instant and the order stays consistent.
            long createdAt = System.currentTimeMillis();

            @Override
            public int compare(DiskStorage.Entry lhs, DiskStorage.Entry rhs) {
                float lhsScore = computeScore(lhs, createdAt);
                float rhsScore = computeScore(rhs, createdAt);

                // The comparison is reversed, so entries with higher scores, meaning older or
                // larger ones given positive weights, sort first.
                if (lhsScore < rhsScore) {
                    return 1;
                } else if (rhsScore == lhsScore) {
                    return 0;
                } else {
                    return -1;
                }
            }
        };
    }
}
