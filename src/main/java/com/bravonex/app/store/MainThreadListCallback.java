/*
 * Delivers a paged list load's result and failure to subclass handlers through the given Handler.
 * Success is always posted, even from the main thread, so handleSuccess runs after the current
 * message finishes. Failure runs inline when already on the main thread and is posted otherwise.
 * Unlike MainThreadCallback, the listener methods are not final.
 */
package com.bravonex.app.store;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

public abstract class MainThreadListCallback<T> implements StoreLoader.LoadCallback<List<T>> {
    private Handler handler;

    public MainThreadListCallback(Handler handler) {
        this.handler = handler;
    }

    private boolean isOnMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    @Override
    public void onSuccess(final List<T> data) {
        // There is no main-thread check here, so a success delivered on the main thread is still
        // deferred to a later message.
        handler.post(new Runnable() {
            @Override
            public void run() {
                handleSuccess(data);
            }
        });
    }

    @Override
    public void onFailure(final int errorId, final Exception e) {
        if (isOnMainThread()) {
            handleFailure(errorId, e);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleFailure(errorId, e);
                }
            });
        }
    }

    public abstract void handleSuccess(List<T> data);
    public abstract void handleFailure(int errorId, Exception e);
}
