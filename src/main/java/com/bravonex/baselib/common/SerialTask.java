package com.bravonex.baselib.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * One piece of background work with its result handed to the main thread, as AsyncTask does:
 * doInBackground runs on the executor, onPostExecute on the main thread unless cancelled.
 * SINGLE_EXECUTOR runs the tasks given to it one after another.
 */
public abstract class SerialTask {
    public enum TaskStatus {
        PENDING, RUNNING, FINISHED
    }

    public static final Executor SINGLE_EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private volatile TaskStatus status = TaskStatus.PENDING;
    private volatile boolean cancelled;

    protected abstract Object doInBackground(Object[] params);

    protected void onPostExecute(Object result) {
    }

    public final SerialTask executeOnExecutor(Executor executor, Object... params) {
        if (status != TaskStatus.PENDING) {
            throw new IllegalStateException("a task runs once");
        }
        status = TaskStatus.RUNNING;
        executor.execute(() -> {
            Object result = cancelled ? null : doInBackground(params);
            MAIN.post(() -> {
                status = TaskStatus.FINISHED;
                if (!cancelled) onPostExecute(result);
            });
        });
        return this;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        return true;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public final TaskStatus getStatus() {
        return status;
    }
}
