/*
 * Memory-pressure events, each paired with a fixed trim fraction. The heap-limit and
 * foreground-low cases suggest 0.5; the remaining three suggest 1.0.
 */
package com.brirator.aaa;

/**
 * Memory trim levels along with their suggested trim ratios.
 */
public enum MemoryTrimLevel {

    OnCloseToDalvikHeapLimit(0.5),
    OnSystemMemoryCriticallyLowWhileAppInForeground(1.0),
    OnSystemLowMemoryWhileAppInForeground(0.5),
    OnSystemLowMemoryWhileAppInBackground(1.0),
    OnAppBackgrounded(1.0);

    private double mSuggestedTrimRatio;

    MemoryTrimLevel(double suggestedTrimRatio) {
        mSuggestedTrimRatio = suggestedTrimRatio;
    }

    public double getSuggestedTrimRatio() {
        return mSuggestedTrimRatio;
    }
}
