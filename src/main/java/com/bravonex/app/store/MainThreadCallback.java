/*
 * Adapts a ResourceListener so that each of its three events reaches the subclass on the main
 * thread. Each final listener method either calls its handler directly when already on the main
 * thread or posts a Runnable to the Handler given at construction. onFinish is routed to
 * handleCancel. Subclasses implement only the three handle methods and cannot override the thread
 * switch.
 */
package com.bravonex.app.store;

import android.os.Handler;
import android.os.Looper;

import com.bravonex.baselib.resources.ResourceListener;

public abstract class MainThreadCallback<T> implements ResourceListener<T> {
    private Handler handler;

    public MainThreadCallback(Handler handler) {
        this.handler = handler;
    }

    /**
     * Compares the calling thread with the thread of the main Looper, so no message is queued when
     * the event already arrives there.
     */
    private boolean isOnMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    @Override
    public final void onSuccess(final T data) {
        if (isOnMainThread()) {
            handleSuccess(data);
        } else {
            // The posted Runnable runs on the thread of the Looper the Handler is bound to, so it
            // runs on the main thread only if that Handler was built for the main Looper.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleSuccess(data);
                }
            });
        }
    }

    @Override
    public final void onError(final int code, final Exception error) {
        if (isOnMainThread()) {
            handleError(code, error);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleError(code, error);
                }
            });
        }
    }

    @Override
    public final void onFinish() {
        // A finish event is reported as handleCancel, so subclasses see no separate finish
        // callback.
        if (isOnMainThread()) {
            handleCancel();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleCancel();
                }
            });
        }
    }

    public abstract void handleSuccess(T data);

    public abstract void handleCancel();

    public abstract void handleError(int code, Exception error);

}
