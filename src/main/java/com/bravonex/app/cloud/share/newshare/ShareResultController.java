/*
 * Base for the controllers behind a share result screen. Subclasses implement the lifecycle and
 * confirm or cancel hooks, while this class reads the ShareInfo and entry name from the launch
 * intent and closes the owning ResultPageActivity. handleExit chooses how to close based on which
 * screen opened the page and whether the exit follows a save. It reads entryName, so loadShareInfo
 * should run first.
 */
package com.bravonex.app.cloud.share.newshare;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.bravonex.app.MainPageActivity;
import com.bravonex.app.infoc.report.EditStatsReport;
import com.bravonex.app.release.PhotoSelectorActivity;
import com.bravonex.app.release.PhotoSelectorWithLayoutActivity;
import com.bravonex.util.gate.CallbackGate;

/**
 * Base controller for the share result page.
 */
public abstract class ShareResultController implements View.OnClickListener {

    protected View contentView;
    protected ResultPageActivity activity;
    protected String entryName = "";
    protected ShareInfo shareInfo;

    public ShareResultController(ResultPageActivity activity) {
        this.activity = activity;
    }

    public abstract void onShow();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onNewIntent(Intent intent);

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onConfirm();

    public abstract void onCancel();

    public void finishWithResult(int resultCode) {
        finishWithResult(resultCode, null);
    }

    protected void finishWithResult(int resultCode, Intent data) {
        if (data != null) {
            activity.setResult(resultCode, data);
        } else {
            activity.setResult(resultCode);
        }
        activity.finish();
    }

    /**
     * intent must be non-null because getStringExtra is called on it directly; entryName becomes
     * null when the extra is absent.
     */
    protected boolean loadShareInfo(Intent intent) {
        shareInfo = ShareInfo.fromIntent(intent);
        entryName = intent.getStringExtra("entry");

        if (shareInfo != null) {
            return true;
        }

        return false;
    }

    /**
     * The decision runs later through CallbackGate with a zero delay, and the method returns true
     * at once, before the activity finishes.
     */
    protected boolean handleExit(final boolean isFromSave) {
        CallbackGate.INSTANCE.runAfterDelay(new CallbackGate.Callback() {
            @Override
            public void onComplete() {
                // An entry from either photo selector screen finishes with result 34816 and a
                // MainPageActivity intent carrying the cached page type, image library count and
                // style level. A non-empty entry naming any other screen closes nothing.
                if (!TextUtils.isEmpty(entryName)) {
                    if (entryName.equals(PhotoSelectorActivity.class.getSimpleName()) || entryName.equals(PhotoSelectorWithLayoutActivity.class.getSimpleName())) {
                        Intent intent = new Intent(activity, MainPageActivity.class);
                        intent.putExtra("try_again_fun", EditStatsReport.getCachedPageType());
                        intent.putExtra("try_again_filter", EditStatsReport.getImageLibCount(true));
                        intent.putExtra("try_again_filter_tab", EditStatsReport.getStyleLevel());
                        finishWithResult(34816, intent);
                        return;
                    }
                } else if (isFromSave) {
                    // With no entry, a save ends with result 34816 and no data; any other exit
                    // just finishes.
                    finishWithResult(34816);
                } else {
                    activity.finish();
                }
            }
        }, 0);

        return true;
    }

    protected ShareInfo getShareInfo() {
        return shareInfo;
    }
}
