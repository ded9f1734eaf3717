package com.bravonex.app.release;

import io.reactivex.CompletableObserver;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * An observer that hands each value to accept() and only logs errors, for fire-and-forget
 * subscriptions.
 */
public abstract class ConsumerObserver<T> implements Observer<T>, CompletableObserver {

    public abstract void accept(T value);

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T value) {
        accept(value);
    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
    }

    @Override
    public void onComplete() {
    }
}
