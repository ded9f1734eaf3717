/*
 * Pairs an RxJava Disposable with a Process: stop disposes the subscription if it is still active
 * and kills the process if ProcessUtil does not report it completed, and isFinished is that same
 * completion check.
 */
package com.bravonex.ffmpeg;

import io.reactivex.disposables.Disposable;

public class ProcessHandle {
    public void stop() {
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }

        if (!ProcessUtil.isCompleted(process)) {
            ProcessUtil.killProcess(process);
        }
    }

    boolean isFinished() {
        return ProcessUtil.isCompleted(process);
    }

    private Disposable subscription;
    private Process process;
}
