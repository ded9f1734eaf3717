/*
 * Writes an initialization result into FFmpegManager.initState: a true event sets 1, a false event
 * or any error sets 2, and completion changes nothing; manager must be assigned before events
 * arrive.
 */
package com.bravonex.ffmpeg;

import io.reactivex.observers.DisposableObserver;

class StateSubscriber extends DisposableObserver {
    FFmpegManager manager;

    @Override
    public void onNext(Object object) {
        setState((Boolean) object);
    }

    public void setState(Boolean baseLibMode) {
        manager.initState = baseLibMode ? 1 : 2;
    }

    @Override
    public void onError(Throwable e) {
        manager.initState = 2;
    }

    @Override
    public void onComplete() {

    }
}
