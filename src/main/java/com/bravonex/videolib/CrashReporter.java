/*
 * Contract for starting crash reporting and sending a tagged exception.
 */
package com.bravonex.videolib;

import android.content.Context;

public interface CrashReporter {

    public void initCrittercism(Context ctx);
    public void sendException(Context ctx, String id , Throwable t, boolean exit);
}
