/*
 * Splits each broadcast into two steps. onPreReceive runs at once inside onReceive, and
 * onCmsReceive runs later on the shared CommonAsyncThread, so subclasses put quick work in the
 * first hook and slower work in the second.
 */
package com.bravonex.baselib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CmsBaseReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        onPreReceive(context, intent);
        CommonAsyncThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                dispatchReceive(context, intent);
            }
        });
    }

    private void dispatchReceive(Context context, Intent intent) {
        onCmsReceive(context, intent);
    }

    protected  void onPreReceive(final Context context, Intent intent) {
    }

    protected void onCmsReceive(Context context, Intent intent) {
    }
}
