/*
 * A WebView created on the application context. It sends every link to an external activity
 * through a client that holds the Activity weakly, and on destroy it clears a static field found
 * by reflection.
 */
package com.bravonex.baselib.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class NonLeakingWebView extends WebView {

    private static Field configCallbackField;

    static {
        try {
            Class bframeClazz = Class.forName("android.webkit.BrowserFrame");
            configCallbackField = bframeClazz.getDeclaredField("sConfigCallback");
            configCallbackField.setAccessible(true);
        } catch (Exception e) {}
    }

    public NonLeakingWebView(Context context, AttributeSet attrs) {
        super(context.getApplicationContext(), attrs);
        // The passed context is cast to Activity, so inflating this view with any other context
        // throws ClassCastException.
        setWebViewClient(new MyWebViewClient((Activity) context));
    }

    public NonLeakingWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context.getApplicationContext(), attrs, defStyle);
        setWebViewClient(new MyWebViewClient((Activity) context));
    }

    @Override
    public void destroy() {
        super.destroy();
        try {
            if (configCallbackField != null) {
                configCallbackField.set(null, null);
            }
        } catch (Exception e) {
            // A failure while clearing the field is rethrown unchecked after the WebView is
            // already destroyed.
            throw new RuntimeException(e);
        }
    }

    protected static class MyWebViewClient extends WebViewClient {

        protected WeakReference<Activity> activityRef;

        public MyWebViewClient(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                Activity activity = activityRef.get();
                if (activity != null) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            } catch (RuntimeException e) {}

            return true;
        }
    }
}
