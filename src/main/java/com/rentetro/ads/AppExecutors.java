package com.rentetro.ads;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The ad SDK's shared executors.
 */
public class AppExecutors {
    /** One background thread for the SDK's small jobs. */
    public static final Executor background = Executors.newSingleThreadExecutor();
}
