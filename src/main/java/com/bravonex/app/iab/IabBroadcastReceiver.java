/*
 * Forwards every received broadcast to a ReceiverListener and ignores the intent's contents; when
 * no listener is set, the broadcast is dropped.
 */
package com.bravonex.app.iab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {

    public interface ReceiverListener {
        public void onIabBroadcast();
    }
    
    private ReceiverListener  listener;
 
    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onIabBroadcast();
        }
    }

    
}
