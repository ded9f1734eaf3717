package com.bravonex.app.common;

import android.content.Context;
import android.os.Handler;

import com.bravonex.baselib.config.CrashReporter;

/**
 * Reports editor failures to the crash reporter: a numbered failure point, or a throwable with the
 * place it happened.
 */
public class ErrorReporter {

    /** Reports failure point code; with finish, a hosting activity is closed. */
    public static void report(String code, Context context, boolean finish) {
        CrashReporter.reportException(new Throwable("editor error " + code));
        if (finish && context instanceof android.app.Activity) {
            ((android.app.Activity) context).finish();
        }
    }

    public static void report(Context context, Handler handler, Throwable t, String where) {
        CrashReporter.reportException(new Throwable(where, t));
    }
}
