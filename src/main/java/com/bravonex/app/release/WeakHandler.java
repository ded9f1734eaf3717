/*
 * Routes messages posted to this Handler to Listener callbacks according to their what code. The
 * listener is held only weakly, so queued messages do not keep it reachable. Each of the 24
 * listener methods is mapped to exactly one code between 4 and 31, with gaps. cancel turns the
 * handler off for good, and messages that arrive afterwards are received but dropped.
 */
package com.bravonex.app.release;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 避免Leaked Handler
 * note 避免Cancel之後還是一直收到message
 */
public final class WeakHandler extends Handler {
    /**
     * Once the listener has been collected, get returns null and every message is dropped.
     */
    private WeakReference<Listener> ref;
    /**
     * Only cancel sets this flag, and nothing here ever clears it.
     */
    private boolean released;

    public interface Listener {
        void onStart();

        void onStop();

        void onPause();

        void onFinish();

        void onCancel();

        void onDestroy();

        void onError(Message msg);

        void onLoad(Message msg);

        void onSave(Message msg);

        void onDone(Message msg);

        void onSaved(Message msg);

        void onSwitch(Message msg);

        void onAdd(Message msg);

        void onChange(Message msg);

        void onRemove(Message msg);

        void onClear();

        void onUpdate(Message msg);

        void onShow(Message msg);

        void onPreview(Message msg);

        void onSelect(Message msg);

        void onRetry();

        void onProgress(Message msg);

        void onReset();

        void onResume();
    }

    /**
     * The no-argument Handler constructor binds to the calling thread's Looper and throws if that
     * thread has none, so this must be created on a thread with a Looper, such as the main thread.
     */
    public WeakHandler(Listener listener) {
        ref = new WeakReference<>(listener);
        released = false;
    }

    /**
     * This runs on the Looper's thread, and the listener is fetched once so it cannot disappear
     * partway through handling a message.
     */
    public void handleMessage(Message msg) {
        Listener listener;
        listener = ref.get();
        if (listener == null) {
            return;
        }

        // cancel does not remove messages that are already queued; they still arrive here and are
        // ignored.
        if (released) {
            return;
        }

        // Codes below 4, codes 8 to 10 and code 29 have no callback. Callbacks without a Message
        // parameter receive nothing from msg; for example, code 5 only calls onStart.
        switch (msg.what) {
            case 4: {
                listener.onProgress(msg);
                break;
            }
            case 5: {
                listener.onStart();
                break;
            }
            case 6: {
                listener.onStop();
                break;
            }
            case 7: {
                listener.onPause();
                break;
            }
            case 11: {
                listener.onError(msg);
                break;
            }
            case 12: {
                listener.onLoad(msg);
                break;
            }
            case 13: {
                listener.onSave(msg);
                break;
            }
            case 14: {
                listener.onFinish();
                break;
            }
            case 15: {
                listener.onSaved(msg);
                break;
            }
            case 16: {
                listener.onSwitch(msg);
                break;
            }
            case 17: {
                listener.onAdd(msg);
                break;
            }
            case 18: {
                listener.onCancel();
                break;
            }
            case 19: {
                listener.onRemove(msg);
                break;
            }
            case 20: {
                listener.onClear();
                break;
            }
            case 21: {
                listener.onUpdate(msg);
                break;
            }
            case 22: {
                listener.onShow(msg);
                break;
            }
            case 23: {
                listener.onPreview(msg);
                break;
            }
            case 24: {
                listener.onDestroy();
                break;
            }
            case 25: {
                listener.onDone(msg);
                break;
            }
            case 26: {
                listener.onReset();
                break;
            }
            case 27: {
                listener.onChange(msg);
                break;
            }
            case 28: {
                listener.onSelect(msg);
                break;
            }
            case 30: {
                listener.onRetry();
                break;
            }
            case 31: {
                listener.onResume();
                break;
            }
            // Any other code goes to Handler.handleMessage, which does nothing by default.
            default:{
                // Unknow
                super.handleMessage(msg);
            }
        }
    }

    /**
     * This is one-way: nothing here sets the flag back to false.
     */
    public void cancel() {
        released = true;
    }

    public boolean isCancelled() {
        return released;
    }
}
