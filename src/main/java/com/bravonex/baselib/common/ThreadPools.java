package com.bravonex.baselib.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared executors (a missing class: written from its caller): SINGLE_EXECUTOR runs its tasks
 * one at a time, in the order they come.
 */
public final class ThreadPools {
    public static final ExecutorService SINGLE_EXECUTOR = Executors.newSingleThreadExecutor();

    private ThreadPools() {
    }
}
