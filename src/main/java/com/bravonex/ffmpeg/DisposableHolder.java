package com.bravonex.ffmpeg;

/**
 * Holds a subscription so it can be ended along with the runner.
 */
public class DisposableHolder {
    private d.a.b.b_2 subscription;

    public void dispose() {
        if (subscription != null && subscription.isDisposed()) {
            subscription.dispose();
        }
    }
}
