/*
 * Gives every caller the same pool of four daemon threads. Its unbounded queue holds extra work
 * until a thread is free, and daemon threads never keep the process alive.
 */
package com.bravonex.baselib.common;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The shared executor for short background work (network calls, file reads).
 */
public class ExecutorHolder {
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(
            4, 4, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), runnable -> {
                Thread thread = new Thread(runnable, "ExecutorHolder");
                thread.setDaemon(true);
                return thread;
            });

    static {
        // The four core threads also end after 30 idle seconds, so an idle app holds no pool
        // threads; the next task starts new ones.
        EXECUTOR.allowCoreThreadTimeOut(true);
    }

    public static Executor getExecutor() {
        return EXECUTOR;
    }
}
