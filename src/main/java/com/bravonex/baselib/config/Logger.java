/*
 * Static logging facade that tags every message with the calling class and appends its source
 * location. Each public level checks its own static flag first, and only errors are on by default.
 * It then finds the caller's stack frame, builds the tag and location from it, and sends the text
 * to the installed LogPrinter, or to android.util.Log when none is set. The flags, tagPrefix and
 * printer are plain public statics that take effect on the next call.
 */
package com.bravonex.baselib.config;

import android.text.TextUtils;
import android.util.Log;

public class Logger {

    /**
     * Alternative sink for log output; the debug methods call verbose and verboseWithThrowable,
     * the others call the method of the same name.
     */
    public static interface LogPrinter {
        public void verbose(String tag, String msg);

        public void verboseWithThrowable(String tag, String msg, Throwable tr);

        public void error(String tag, String msg);

        public void errorWithThrowable(String tag, String msg, Throwable tr);

        public void info(String tag, String msg);

        public void warn(String tag, String msg);
    }

    public static final String TAG = Logger.class.getSimpleName();

    private static String formatTag(final StackTraceElement caller) {
        String full = caller.getClassName();
        String simple = full.substring(full.lastIndexOf(".") + 1);
        // Drops the package, e.g. "com.a.ui.HomeActivity" with tagPrefix "App" gives
        // "App:HomeActivity"; an empty or null prefix gives just the simple name.
        return (!TextUtils.isEmpty(tagPrefix)) ? tagPrefix + ":" + simple : simple;
    }

    private static String formatLocation(final StackTraceElement caller) {
        String full = caller.getClassName();
        String simple = full.substring(full.lastIndexOf(".") + 1);
        // Produces a suffix like " (HomeActivity.java:42)"; it is built from the class name, so a
        // nested class shows as "Outer$Inner.java".
        return String.format(" (%s.java:%d)", simple, caller.getLineNumber());
    }

    public static String tagPrefix = "";
    public static boolean verboseEnabled = false;
    public static boolean errorEnabled  = true;
    public static boolean infoEnabled = false;
    public static boolean assertEnabled = false;
    public static  boolean warnEnabled =  false;
    public static  boolean wtfEnabled =  false;
    public static LogPrinter printer;

    public static void debug(String msg) {
        if (verboseEnabled == false) {
            return;
        }
        StackTraceElement caller = getCallerElement();
        String tag = formatTag(caller);
        if (printer != null) {
            printer.verbose(tag, msg + formatLocation(caller));
        } else {
            // Debug output goes to Log.d, even though the printer path calls verbose.
            Log.d(tag, msg + formatLocation(caller));
        }
    }

    public static void debugWithThrowable(String msg, Throwable tr) {
        if (verboseEnabled == false) {
            return;
        }
        StackTraceElement caller = getCallerElement();
        String tag = formatTag(caller);
        if (printer != null) {
            printer.verboseWithThrowable(tag, msg + formatLocation(caller), tr);
        } else {
            Log.d(tag, msg + formatLocation(caller), tr);
        }
    }

    public static void error(String msg) {
        if (errorEnabled == false) {
            return;
        }
        StackTraceElement caller = getCallerElement();
        String tag = formatTag(caller);
        if (printer != null) {
            printer.error(tag, msg + formatLocation(caller));
        } else {
            Log.e(tag, msg + formatLocation(caller));
        }
    }

    public static void errorWithThrowable(String msg, Throwable tr) {
        if (errorEnabled == false) {
            return;
        }
        StackTraceElement caller = getCallerElement();
        String tag = formatTag(caller);
        if (printer != null) {
            printer.errorWithThrowable(tag, msg + formatLocation(caller), tr);
        } else {
            Log.e(tag, msg + formatLocation(caller), tr);
        }
    }

    public static void info(String msg) {
        if (infoEnabled == false) {
            return;
        }
        StackTraceElement caller = getCallerElement();
        String tag = formatTag(caller);
        if (printer != null) {
            printer.info(tag, msg + formatLocation(caller));
        } else {
            Log.i(tag, msg + formatLocation(caller));
        }
    }

    public static void warn(String msg) {
        if (warnEnabled == false) {
            return;
        }
        StackTraceElement caller = getCallerElement();
        String tag = formatTag(caller);
        if (printer != null) {
            printer.warn(tag, msg + formatLocation(caller));
        } else {
            Log.w(tag, msg + formatLocation(caller));
        }
    }

    public static void debugWithThread(String msg) {
        if (verboseEnabled == false) {
            return;
        }
        StackTraceElement caller = getCallerElement();
        String tag = formatTag(caller);
        // Prefixes the thread name and id, e.g. "[main:1]", before the message.
        msg = "[" + Thread.currentThread().getName() + ":"
                + Thread.currentThread().getId() + "]" + msg;
        if (printer != null) {
            printer.verbose(tag, msg + formatLocation(caller));
        } else {
            Log.d(tag, msg + formatLocation(caller));
        }
    }

    public static StackTraceElement getCallerElement(){
        StackTraceElement[] buf = Thread.currentThread().getStackTrace();
        // Index 4 is counted from the top of the current thread's trace and assumes a public
        // logging method called this directly; calling it through one more or one fewer frame
        // would tag the wrong class and line.
        return buf[4];
    }
}
