package com.bravonex.app.common;

import android.app.Activity;

import com.bravonex.app.R;

/**
 * Shows the error dialog of a failure, titled with its code.
 */
public class ErrorHelper {

    public static void showError(Activity activity, int code) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        ErrorDialog dialog = new ErrorDialog(activity);
        dialog.setTitle(activity.getString(R.string.photo_edoc_rorre, code));
        dialog.show();
    }
}
