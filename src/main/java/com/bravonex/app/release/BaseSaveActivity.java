/*
 * Saves a built collage and reports the outcome through two handlers: subclasses supply
 * performSave, which onStart calls, and runSave builds through a CollageBuilder, stores the photo
 * view's watermark and text items on success, then hands the result to onSaveResult or the thrown
 * error to handleSaveError. Failures become messages: codes 700 to 702 and 800 go to errorHandler,
 * which is built around this object as its MessageCallback, while generic errors and the saved
 * notice go to uiHandler. Out-of-memory retries share state across calls in maxSize, oomRetryCount
 * and originalWidth until resetOomRetry clears it.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;

import com.bravonex.app.common.EditorConfig;
import com.bravonex.app.common.ErrorReporter;
import com.bravonex.app.common.GestureTracker;
import com.bravonex.app.common.SaveDialogs;
import com.bravonex.app.release.CollageBuilder.CollageError;
import com.bravonex.app.release.WeakMessageHandler.MessageCallback;
import com.bravonex.baselib.prefs.AppPrefs;
import com.bravonex.baselib.config.CrashReporter;
import com.bravonex.baselib.config.Logger;

import java.io.File;
import java.util.ArrayList;

public abstract class BaseSaveActivity implements MessageCallback {
    /**
     * Number of out-of-memory failures since the last reset; a nonzero value is reported and
     * zeroed by resetOomRetry.
     */
    protected int oomRetryCount;
    /**
     * The maxSize in effect at the first out-of-memory failure, captured only when oomRetryCount
     * is still zero.
     */
    protected int originalWidth;
    int state = 0;
    float scale = 1.0F;
    protected WeakMessageHandler errorHandler = new WeakMessageHandler(this);
    public LoaderHandler uiHandler;
    /**
     * Current size limit, lowered step by step by handleSaveError after each out-of-memory
     * failure.
     */
    public int maxSize;
    public PhotoView photoView;
    public DoodleView doodleView;
    public Activity activity;
    public String outputPath;
    SaveListener listener;
    public ImageParams[] items;
    /**
     * Volatile so that a cancel from another thread is seen by runSave after the build returns.
     */
    private volatile boolean cancelled;

    public abstract void performSave();

    @Override
    public void onStart() {
        this.performSave();
    }

    @Override
    public void onSaved(Message message) {
    }

    @Override
    public void onSaveFailed() {
        this.uiHandler.sendEmptyMessage(LoaderHandler.MSG_HIDE_PROGRESS);
        SaveDialogs.showSaveFailed(this.activity);
    }

    @Override
    public void onResult(Message message) {
    }

    @Override
    public void onErrorMessage(Message message) {
        this.uiHandler.sendEmptyMessage(LoaderHandler.MSG_HIDE_PROGRESS);
        SaveDialogs.showErrorMessage(this.activity, (String) message.obj);
    }

    @Override
    public void onErrorDetail(Message message) {
        this.uiHandler.sendEmptyMessage(LoaderHandler.MSG_HIDE_PROGRESS);
        SaveDialogs.showErrorDetail(this.activity, (String) message.obj);
    }

    @Override
    public void onErrorCode(Message message) {
        this.uiHandler.sendEmptyMessage(LoaderHandler.MSG_HIDE_PROGRESS);
        // The message content is not read; the dialog always shows code 800.
        SaveDialogs.showErrorCode(this.activity, 800);
    }

    public void onRelease() {
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public String getOutputPath() {
        return this.outputPath;
    }

    public void setListener(SaveListener listener) {
        this.listener = listener;
    }

    /** The waiting page's cancel: the collage still building is deleted once written, nothing of it kept or scanned. */
    public void cancel() {
        this.cancelled = true;
    }

    // Picks the output width tier from the source image's decoded width
    public int getTargetWidth(String imagePath) {
        // Bounds-only decoding reads the dimensions without allocating pixels; if the file cannot
        // be decoded, outWidth stays negative and the 720 default is kept.
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, option);
        int imageWidth = option.outWidth;
        // Each source width maps to the tier at or above it, e.g. 1800 falls in 1660 to 2047 and
        // yields 2048, 900 yields 1080, and anything below 720 keeps 720.
        int targetWidth = 720;
        if(imageWidth >= 2560) {
            targetWidth = 2560;
        } else if(imageWidth >= 2048 && imageWidth < 2560) {
            targetWidth = 2560;
        } else if(imageWidth >= 1660 && imageWidth < 2048) {
            targetWidth = 2048;
        } else if(imageWidth >= 1080 && imageWidth < 1660) {
            targetWidth = 1660;
        } else if(imageWidth >= 720 && imageWidth < 1080) {
            targetWidth = 1080;
        }

        return targetWidth;
    }

    @Deprecated
    public void runSave(CollageBuilder builder) {
        try {
            CollageError error = builder.build();
            // Checked after the build, so a cancelled save still runs to completion; only a
            // successful output is deleted, and returning here skips onSaveResult, so no path is
            // set and no saved message is sent.
            if(this.cancelled) {
                if(error != null && error.isSuccess()) {
                    deleteFile(error.path);
                }
                return;
            }
            if(error != null && error.isSuccess() && this.photoView != null) {
                // Each persistence step swallows its own exception, so a failure storing watermark
                // or text items never turns a written collage into a failed save.
                try {
                    ParcelCopier.saveWatermarkItems(this.photoView.getWaterMarkItems());
                } catch (Exception e) {
                }

                try {
                    ImageContainer.getInstance().checkHistoryTextItem(this.photoView.getTextItems());
                    // Copied into a fresh list so a null text-item list is stored as empty rather
                    // than passed on.
                    ArrayList textItems = new ArrayList();
                    if(this.photoView.getTextItems() != null) {
                        textItems.addAll(this.photoView.getTextItems());
                    }

                    ParcelCopier.saveTextItemAttrib(textItems);
                } catch (Exception e) {
                }
            }

            this.onSaveResult(error);
        } catch (Throwable t) {
            this.handleSaveError(t);
        } finally {
            // Runs on success, failure and cancel alike, so the photo view is always unlocked once
            // this save attempt ends.
            if(this.photoView != null) {
                this.photoView.lock = false;
            }

        }

    }

    protected void onSaveResult(CollageError error) {
        // On success, setOutputPath triggers the media scan and the saved message; a null error is
        // treated like an unknown failure.
        if(error != null && error.isSuccess()) {
            setOutputPath(error.path);
        } else if(error != null) {
            this.dispatchSaveError(error);
        } else {
            this.dispatchSaveError(null);
        }

        // Called on every outcome so a later save starts with a fresh retry count and recaptures
        // originalWidth.
        this.resetOomRetry();
    }

    protected void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
        if(!TextUtils.isEmpty(this.outputPath)) {
            scanMediaFile(activity, this.outputPath);
        }
    }

    protected void dispatchSaveError(CollageError error) {
        Message msg;
        // Codes 1 and 2 carry the path as the message object; code 3 carries nothing; any other
        // code, or a null error, goes to uiHandler as a generic error with argument 145.
        if(error != null && error.code == 1) {
            msg = Message.obtain();
            msg.what = 700;
            msg.obj = error.path;
            this.errorHandler.sendMessage(msg);
        } else if(error != null && error.code == 2) {
            msg = Message.obtain();
            msg.what = 701;
            msg.obj = error.path;
            this.errorHandler.sendMessage(msg);
        } else if(error != null && error.code == 3) {
            msg = Message.obtain();
            msg.what = 800;
            this.errorHandler.sendMessage(msg);
        } else {
            msg = Message.obtain();
            msg.what = LoaderHandler.MSG_ERROR;
            msg.arg1 = 145;
            this.uiHandler.sendMessage(msg);
        }

    }

    protected void handleSaveError(Throwable t) {
        Logger.error("handleSaveThrowable " + t.toString());
        if(t instanceof OutOfMemoryError) {
            // Only the first failure records the starting size, so after 2560 steps to 2048 and
            // then 1920, originalWidth still reads 2560.
            if(this.oomRetryCount == 0) {
                this.originalWidth = this.maxSize;
            }

            ++this.oomRetryCount;
            System.gc();
            System.gc();
            // Step down to the next smaller size and retry
            if(this.maxSize == 480) {
                this.maxSize = 320;
                this.errorHandler.sendEmptyMessage(1);
            } else if(this.maxSize == 540) {
                this.maxSize = 480;
                this.errorHandler.sendEmptyMessage(1);
            } else if(this.maxSize == 720) {
                this.maxSize = 540;
                this.errorHandler.sendEmptyMessage(1);
            } else if(this.maxSize == 1024) {
                this.maxSize = 720;
                this.errorHandler.sendEmptyMessage(1);
            } else if(this.maxSize == 1080) {
                this.maxSize = 1024;
                this.errorHandler.sendEmptyMessage(1);
            } else if(this.maxSize == 1660) {
                this.maxSize = 1080;
                this.errorHandler.sendEmptyMessage(1);
            } else if(this.maxSize == 1920) {
                this.maxSize = 1660;
                this.errorHandler.sendEmptyMessage(1);
            } else if(this.maxSize == 2048) {
                this.maxSize = 1920;
                this.errorHandler.sendEmptyMessage(1);
            } else if(this.maxSize > 2048) {
                this.maxSize = 2048;
                this.errorHandler.sendEmptyMessage(1);
            } else {
                this.uiHandler.sendError(146);
                this.resetOomRetry();
            }
        } else {
            t.printStackTrace();
            // Concatenating with an empty string turns a null message into the text null, so the
            // contains check cannot throw.
            String msg = "" + t.getMessage();
            if(msg.contains("No space")) {
                this.errorHandler.sendEmptyMessage(702);
            } else {
                this.errorHandler.sendEmptyMessage(700);
                // Only errors other than out-of-space are passed to ErrorReporter; out-of-space
                // just posts 702.
                ErrorReporter.report(this.activity, this.errorHandler, t, "GridActivity/2");
            }
        }

    }

    protected void resetOomRetry() {
        // Reports only when retries happened, combining the count with the starting size.
        if(this.oomRetryCount != 0) {
            CrashReporter.reportException(new Throwable("OOM retry count = " + this.oomRetryCount + ", image original width = " + this.originalWidth));
            this.oomRetryCount = 0;
            this.originalWidth = 0;
        }

    }

    public boolean checkStoragePermission() {
        // Despite the name, this only checks free space through StorageUtils with the value 15 and
        // posts 702 when that check fails.
        if(!StorageUtils.hasEnoughSpace(this.activity, 15)) {
            this.errorHandler.sendEmptyMessage(702);
            return false;
        } else {
            return true;
        }
    }

    public int getScreenMode() {
        // Returns 1 on devices DeviceCapabilities reports as high-end, otherwise 2.
        return DeviceCapabilities.isHighEnd(this.activity)?1:2;
    }

    public boolean isPurchased() {
        return AppPrefs.getInstance().getWatermarkEnable();
    }

    public void recordPath(String path) {
        // Recording is skipped on API level 7 and below.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR) {
            return;
        }

        GestureTracker.getInstance().record(path);
    }

    public void deleteFile(String path) {
        if(path != null) {
            try {
                File f = new File(path);
                // The delete result is ignored; a file that cannot be removed is left silently.
                if(f.exists()) {
                    f.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void scanMediaFile(Context context, String path) {
        // The scan broadcast is skipped in edit mode 9, but MSG_SAVED is sent in every mode.
        if(EditorConfig.editMode != 9) {
            context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(path))));
        }

        this.uiHandler.sendEmptyMessage(LoaderHandler.MSG_SAVED);
    }

    public static interface SaveListener {
    }
}
