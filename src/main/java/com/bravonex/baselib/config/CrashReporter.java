/*
 * Forwards caught throwables to Firebase Crashlytics unless they belong to a set of network and
 * stream failures, and records breadcrumb messages only when the GDPR check allows it.
 * reportException relies on isReportable for the filtering, so adding or removing a type there
 * changes what reaches the crash console.
 */
package com.bravonex.baselib.config;

import android.os.Build;
import android.system.ErrnoException;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bravonex.baselib.release.GdprCheckUtils;

import java.io.EOFException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

public class CrashReporter {

    public static void reportException(Throwable exception) {
        if (isReportable(exception)) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    /**
     * Uses instanceof, so subclasses of each listed type are filtered out as well; any other
     * throwable, including null, returns true.
     */
    public static boolean isReportable(Throwable exception) {
        if (exception instanceof UnknownHostException) {
            return false;
        } else if (exception instanceof SSLHandshakeException) {
            return false;
        } else if (exception instanceof SocketTimeoutException) {
            return false;
        } else if (exception instanceof ConnectException) {
            return false;
        } else if (exception instanceof SSLException) {
            return false;
        } else if (exception instanceof NoRouteToHostException) {
            return false;
        } else if (exception instanceof SocketException) {
            return false;
        } else if (exception instanceof EOFException) {
            return false;
        } else if (exception instanceof ProtocolException) {
            return false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (exception instanceof ErrnoException) {
                return false;
            }
        }
        return true;
    }

    public static void logMessage(String message) {
        // Unlike reportException, this is gated on GDPR consent; when it is not allowed the
        // message is dropped.
        if (GdprCheckUtils.isGdprAllowed()) {
            FirebaseCrashlytics.getInstance().log(message);
        }
    }
}
