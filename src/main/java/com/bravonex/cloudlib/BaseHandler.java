package com.bravonex.cloudlib;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * A handler on the main thread that hands each message to processMessage (a missing class:
 * written from its subclass, TemplateHandler).
 */
public abstract class BaseHandler extends Handler {
    public BaseHandler(Context context) {
        super(context.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        processMessage(msg);
    }

    public abstract void processMessage(Message msg);
}
