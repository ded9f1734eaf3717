/*
 * Dispatches only messages whose what is 4656, and only while the weakly held listener is still
 * reachable and reports it is not destroyed; any other message is dropped.
 */
package com.bravonex.app;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/*
*  弱引用持有监听器
*  避免泄漏内存
 */
public class WeakHandler extends Handler {
    private WeakReference<MessageListener> listenerRef;

    public WeakHandler(MessageListener listener) {
        this.listenerRef =new WeakReference<>(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        MessageListener listener = this.listenerRef.get();
        if(listener != null && !listener.isDestroyed() && msg.what == 4656) {
            listener.onMessage(msg);
        }

    }
}
