/*
 * Exposes a static deletion-report hook whose body is empty, so calls have no effect.
 */
package com.bravonex.cloudlib.push;

import android.content.Context;

import com.bravonex.baselib.http.HttpClientFactory;

public class PushNotificationTracker extends HttpClientFactory {
    public static void reportNotificationDeleted(Context context, String id, int tag) {
    }
}
