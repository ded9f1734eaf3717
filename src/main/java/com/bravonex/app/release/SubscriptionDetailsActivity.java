/*
 * Shows a screen with one HTML-formatted string resource in a text view with tappable links, plus
 * a back button that closes the screen.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.bravonex.app.R;

/**
 * The subscription detail activity.
 *
 */
public class SubscriptionDetailsActivity extends ParentActivity {

    /**
     * Does nothing when given no activity, so callers may pass null safely.
     */
    public static void start(Activity activity) {
        if(activity != null) {
            Intent intent = new Intent(activity, SubscriptionDetailsActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photo_liated_noitpircsbus_ytivitca);
        initActionBar();
        initContent();
    }

    private void initContent() {

        TextView subscriptionDetailsTextView = findViewById(R.id.subscription_detail_content);

        String htmlstring = getString(R.string.photo_liated_noitpircsbus_rebmem_muimerp);

        // On API 24 and up, the legacy parsing mode is given explicitly; older releases use the
        // single-argument form, which has no mode parameter.
        subscriptionDetailsTextView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(htmlstring, Html.FROM_HTML_MODE_LEGACY) :
                Html.fromHtml(htmlstring));

        // Without a link movement method, links in the HTML would show but not respond to taps.
        subscriptionDetailsTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void initActionBar() {
        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
