/*
 * Single-method callback that supplies a posted runnable with its work.
 */
package com.rentetro.ads;

/**
 * Something that a posted DispatchRunnable runs.
 */
public interface TaskTarget {
    void dispatch();
}
