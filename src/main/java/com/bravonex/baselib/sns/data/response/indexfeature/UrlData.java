/*
 * Gson-mapped link target that opens its "original" URL in a way chosen by the "type" field.
 * startIntent dispatches to one of three external-app paths or to the in-app
 * SimpleWebViewActivity. Each external path falls back to that web view when the needed app is
 * missing or the start fails. The title passed along is always empty.
 */
package com.bravonex.baselib.sns.data.response.indexfeature;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.SimpleWebViewActivity;

public class UrlData {
    private static final int APP_FB = 1;
    private static final int APP_IG = 2;
    private static final int APP_CHOOSER = 3;
    private static final int APP_PG = 4;

    private static final String PKG_IG = "com.instagram.android";
    private static final String PKG_FB_LITE = "com.facebook.lite";
    private static final String PKG_FB = "com.facebook.katana";

    @Expose
    @SerializedName("original")
    private String original_url;

    @Expose
    @SerializedName("type")
    private int appType = APP_PG;
    @Expose
    @SerializedName("aos")
    private String aos_url;
    @Expose
    @SerializedName("ios")
    private String ios_url;

    public void startIntent(Activity c) {
        if (c == null) {
            return;
        }

        String url = original_url;
        String title = "";

        switch (appType) {
            case APP_FB:
                startFBIntent(c, url, title);
                break;

            case APP_IG:
                startIGIntent(c, url, title);
                break;

            case APP_CHOOSER:
                startChooserIntent(c, url, title);
                break;

            case APP_PG:
            // Any unknown type value also lands here and uses the in-app web view.
            default:
                SimpleWebViewActivity.start(c, original_url, "");
                break;
        }
    }

    private void startChooserIntent(Activity c, String url, String title) {
        // A null or empty url does nothing at all, with no web-view fallback.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // With no app able to view the URI, this falls back to the in-app web view.
        try {
            c.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            SimpleWebViewActivity.start(c, url, title);
        }
    }

    private void startIGIntent(Activity c, String url, String title) {
        boolean ig = DialogUtils.isAppInstalled(c, PKG_IG);

        if (ig) {
            openIGApp(c, url, title);
        } else {
            SimpleWebViewActivity.start(c, url, title);
        }
    }

    private void startFBIntent(Activity c, String url, String title) {
        // Check Facebook apps
        boolean fb = DialogUtils.isAppInstalled(c, PKG_FB);

        // Either the full or the lite package is enough to try the app link.
        if (fb || DialogUtils.isAppInstalled(c, PKG_FB_LITE)) {
            openFBApp(c, url, title);
        } else {
            SimpleWebViewActivity.start(c, url, title);
        }
    }

    private void openFBApp(Activity c, String url, String title) {
        try {
            String fblink = "fb://facewebmodal/f?href=" + url;

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fblink));
            c.startActivity(intent);
        } catch (Exception e) {
            SimpleWebViewActivity.start(c, url, title);
        }
    }

    private void openIGApp(Activity c, String url, String title) {
        // Use Intent to open Instagram App
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // setPackage limits resolution to PKG_IG, so if that app cannot handle the url,
            // startActivity throws and the catch opens the web view instead.
            intent.setPackage(PKG_IG);
            c.startActivity(intent);
        } catch (Exception e) {
            SimpleWebViewActivity.start(c, url, title);
        }
    }
}
