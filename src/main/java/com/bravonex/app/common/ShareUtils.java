package com.bravonex.app.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

/**
 * Device facts the feedback mail carries, and whether it can go straight to Gmail.
 */
public class ShareUtils {
    /** Free space of the external storage, formatted (e.g. "1.2 GB"); "" when it cannot be read. */
    public static String getAvailableSpace(Context context) {
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            return Formatter.formatFileSize(context, stat.getAvailableBytes());
        } catch (RuntimeException e) {
            return "";
        }
    }

    public static boolean isGmailInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gm", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
