package com.bravonex.cloudlib;

import android.content.Context;

/**
 * What the cloud library asks of the app.
 */
public interface CloudClientProxy {
    /** Loads the app's cloud config. */
    void loadConfig(Context context);
}
