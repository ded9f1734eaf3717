package com.bravonex.cloudlib.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Service for FCM push notification
 */

public class FcmMessageService extends FirebaseMessagingService {

    /**
     * Incoming messages get only the base class handling.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
    }

    /** The FCM registration token is the push registration id PushTokenManager sends with. */
    @Override
    public void onNewToken(String token) {
        getSharedPreferences("pushservice", MODE_PRIVATE).edit().putString("regid", token).apply();
    }
}
