/*
 * Dispatches Messages to a MessageCallback by their what code. The callback is held only weakly,
 * so the handler does not keep it reachable, and once it is collected, messages are dropped. Codes
 * 0, 1, 8, 700, 701, 702 and 800 each map to one callback method, and any other code is ignored.
 */
package com.bravonex.app.release;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public final class WeakMessageHandler extends Handler {
    private WeakReference<MessageCallback> listenerRef;

    public interface MessageCallback {
        void onStart();
        void onErrorMessage(Message message);
        void onResult(Message message);
        void onSaved(Message message);

        void onErrorCode(Message message);

        void onErrorDetail(Message message);

        void onSaveFailed();
    }

    public WeakMessageHandler(MessageCallback listener) {
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void handleMessage(Message message) {
        // A cleared reference drops the message without any callback.
        if (listenerRef != null && listenerRef.get() != null) {
            MessageCallback listener = listenerRef.get();
            switch (message.what) {
                case 0:
                    listener.onResult(message);
                    break;
                case 1:
                    listener.onStart();
                    break;
                case 8:
                    listener.onSaved(message);
                    break;
                case 700:
                    listener.onErrorMessage(message);
                    break;
                case 701:
                    listener.onErrorDetail(message);
                    break;
                case 702:
                    // onSaveFailed takes no Message, so no payload of a 702 message reaches the
                    // listener.
                    listener.onSaveFailed();
                    break;
                case 800:
                    listener.onErrorCode(message);
                    break;
                default:
                    break;
            }
        }
    }
}
