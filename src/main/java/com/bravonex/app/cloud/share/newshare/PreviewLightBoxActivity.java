/*
 * Opens a lightbox preview for a ShareInfo. startPreview puts the ShareInfo into the intent under
 * "share_info" and adds its file path when isImagePath is true; initData reads it back after the
 * base class has set up its own data.
 */
package com.bravonex.app.cloud.share.newshare;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.bravonex.cloudlib.sns.activity.BaseLightBoxActivity;

public class PreviewLightBoxActivity extends BaseLightBoxActivity implements View.OnClickListener {

    private ShareInfo shareInfo = null;

    @Override
    protected void initData() {
        super.initData();

        shareInfo = (ShareInfo) getIntent().getSerializableExtra("share_info");
    }

    @Override
    protected void initViews() {
        super.initViews();
    }

    public static void startPreview(Activity activity, ImageView sourceView, ShareInfo shareInfo) {
        startPreview(activity, sourceView, shareInfo, false);
    }


    public static void startPreview(Activity activity, ImageView sourceView, ShareInfo shareInfo, boolean isImagePath) {
        Intent intent = new Intent(activity, PreviewLightBoxActivity.class);
        intent.putExtra("share_info", shareInfo);
        intent.putExtra("extra_using_image_path", isImagePath);
        // The path extra is added only in image-path mode; otherwise only the flag and the
        // ShareInfo travel.
        if (isImagePath) {
            intent.putExtra("extra_image_path", shareInfo.getPath());
        }

        startLightBox(activity, sourceView, intent);
    }

}
