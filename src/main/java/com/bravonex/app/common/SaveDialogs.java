package com.bravonex.app.common;

import android.app.Activity;

import com.bravonex.app.R;

/**
 * The dialogs of a failed save: the generic failure, an error message, an error detail and an
 * error code.
 */
public class SaveDialogs {

    public static void showSaveFailed(Activity activity) {
        ErrorDialogs.show(activity, R.string.editor_dialog_save_failed,
                activity == null ? null : activity.getString(R.string.editor_dialog_save_failed));
    }

    public static void showErrorMessage(Activity activity, String message) {
        ErrorDialogs.show(activity, R.string.editor_dialog_save_failed, message);
    }

    public static void showErrorDetail(Activity activity, String detail) {
        ErrorDialogs.show(activity, R.string.editor_dialog_error, detail);
    }

    public static void showErrorCode(Activity activity, int code) {
        ErrorDialogs.show(activity, R.string.editor_dialog_save_failed,
                activity == null ? null : activity.getString(R.string.editor_error_code, code));
    }
}
