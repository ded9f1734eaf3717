package com.bravonex.app.common;

import android.app.AlertDialog;
import android.content.Context;

import com.bravonex.app.R;

/**
 * Tells the user that a screen could not be shown (e.g. its layout failed to load).
 */
public class ErrorDialog extends AlertDialog {

    public ErrorDialog(Context context) {
        super(context);
        setMessage(context.getString(R.string.error_dialog_message));
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (dialog, which) -> dismiss());
    }
}
