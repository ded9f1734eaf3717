package com.bravonex.app.release;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The editor's handler for the loaders and the save tasks, which post to it from worker threads.
 * Codes: 3 bitmaps loaded, 5 saved and scanned, 7 error (code in arg1), 14 view error (code in
 * arg1), 15 hide progress, 18 show progress, 21 error with payload (code in arg1, text in obj),
 * 28 saved path to process (obj), PROGRESS progress value (arg1, kind in arg2).
 */
public class LoaderHandler extends Handler {
    public static final int MSG_LOADED = 3;
    public static final int MSG_SAVED = 5;
    public static final int MSG_ERROR = 7;
    public static final int MSG_VIEW_ERROR = 14;
    public static final int MSG_HIDE_PROGRESS = 15;
    public static final int MSG_SHOW_PROGRESS = 18;
    public static final int MSG_PAYLOAD = 21;
    public static final int MSG_PROCESS_PATH = 28;
    public static final int MSG_PROGRESS = 8214;

    public LoaderHandler(Callback callback) {
        super(Looper.getMainLooper(), callback);
    }

    /** Posts a progress value; kind tells loading (0) from saving (1). */
    public void sendProgress(int value, int kind) {
        sendMessage(obtainMessage(MSG_PROGRESS, value, kind));
    }

    public void sendStep(int value, int kind) {
        sendProgress(value, kind);
    }

    public void sendStatus(int value, int kind) {
        sendProgress(value, kind);
    }

    /** Hides the progress, then reports the error code. */
    public void sendError(int code) {
        sendEmptyMessage(MSG_HIDE_PROGRESS);
        sendMessage(obtainMessage(MSG_ERROR, code, 0));
    }
}
