package com.bravonex.app.common;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.bravonex.app.R;

/**
 * The editor's error dialogs: a default error, an error message, an alert and an info message.
 * Nothing is shown once the activity is finishing.
 */
public class ErrorDialogs {

    public static void showDefaultError(Activity activity) {
        show(activity, R.string.editor_dialog_error, activity == null ? null : activity.getString(R.string.editor_dialog_error));
    }

    public static void showErrorMessage(Activity activity, String message) {
        show(activity, R.string.editor_dialog_error, message);
    }

    public static void showAlert(Activity activity, String message) {
        show(activity, R.string.editor_dialog_alert, message);
    }

    public static void showInfoMessage(Activity activity, String message) {
        show(activity, R.string.editor_dialog_info, message);
    }

    static void show(Activity activity, int titleId, String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
