package com.bravonex.app.release;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Holds its callback weakly, so a pending message does not keep the listener alive. Messages
 * arriving after the listener is collected are dropped.
 */
public final class WeakMessageHandler extends Handler {
    private WeakReference<MessageCallback> listenerRef;

    public interface MessageCallback {
        void onStart();
        void onProgress(Message message);
        void onResult(Message message);
        void onSaved(Message message);

        void onUpdate(Message message);

        void onError2(Message message);

        void onComplete2();
    }

    public WeakMessageHandler(MessageCallback listener) {
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void handleMessage(Message message) {
        if (listenerRef != null && listenerRef.get() != null) {
            MessageCallback listener = listenerRef.get();
            // Message codes route to callbacks; codes without a case, including the progress
            // values sent by the exporters, are ignored here.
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
                    listener.onProgress(message);
                    break;
                case 701:
                    listener.onError2(message);
                    break;
                case 702:
                    listener.onComplete2();
                    break;
                case 800:
                    listener.onUpdate(message);
                    break;
                default:
                    break;
            }
        }
    }
}
