package com.bravonex.app.cloud.share.newshare;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.bravonex.app.R;

/**
 * The result page's controller (ResultPageActivity holds none of the logic): shows the saved
 * file the "share_info" extra names, and closes the page on back through handleExit.
 */
public class ResultPageController extends ShareResultController {

    private ImageView previewView;

    public ResultPageController(ResultPageActivity activity) {
        super(activity);
    }

    /** A page opened without a ShareInfo has nothing to show and closes. */
    @Override
    public void onShow() {
        if (!loadShareInfo(activity.getIntent())) {
            activity.finish();
            return;
        }
        contentView = View.inflate(activity, R.layout.result_page, null);
        activity.setContentView(contentView);
        previewView = contentView.findViewById(R.id.result_preview);
        showPreview();
    }

    private void showPreview() {
        if (shareInfo.getPath() != null && !shareInfo.isVideo()) {
            previewView.setImageBitmap(BitmapFactory.decodeFile(shareInfo.getPath()));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** A new save while the page is on top replaces what it shows. */
    @Override
    public void onNewIntent(Intent intent) {
        activity.setIntent(intent);
        if (loadShareInfo(intent) && previewView != null) {
            showPreview();
        }
    }

    @Override
    public void onResume() {
        ShareSession.getInstance().setStep(1);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onConfirm() {
        ShareSession.getInstance().markFinished();
    }

    @Override
    public void onCancel() {
        handleExit(false);
    }

    @Override
    public void onClick(View v) {
    }
}
