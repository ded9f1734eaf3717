package com.bravonex.baselib.util;

import android.widget.TextView;

/**
 * The text-link helper under the name the GDPR dialogs use: linkify is LinkMovementHelper.attach.
 */
public class TextLinkUtils {
    public static LinkMovementHelper linkify(TextView[] views) {
        return LinkMovementHelper.attach(views);
    }

    public interface OnLinkClickListener extends LinkMovementHelper.OnLinkClickListener {
    }
}
