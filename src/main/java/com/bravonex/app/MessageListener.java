package com.bravonex.app;

import android.os.Message;

/**
 * Event Handler for WeakHandler
 */
public interface MessageListener {
    /**
     * A listener that reports true gets no further messages.
     */
    boolean isDestroyed();

    void onMessage(Message message);
}
