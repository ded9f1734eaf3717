/*
 * Wraps one RxJava Disposable; FFmpegRunner.cancel calls its dispose method when a holder is set.
 */
package com.bravonex.ffmpeg;

import io.reactivex.disposables.Disposable;

public class DisposableHolder {
    private Disposable subscription;

    public void dispose() {
        if (subscription != null && subscription.isDisposed()) {
            subscription.dispose();
        }
    }
}
