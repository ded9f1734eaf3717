package com.bravonex.baselib.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Sends the user to the app's store page to install a newer version. */
public final class UpdateHelper {
    private UpdateHelper() {
    }

    public static void startUpgrade() {
        Context context = TheApplication.getAppContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no store app on the device
        }
    }
}
