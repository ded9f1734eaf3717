package com.bravonex.cloudlib.push;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

/**
 * What the push notifications sound and look like.
 */
public class PushNotificationHelper {

    /** The sound of the push notification channel: the device's notification sound, null when it has none. */
    public static Uri getSoundUri(Context context) {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }
}
