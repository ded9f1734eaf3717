/*
 * Delivers an FCM notification message to FcmMessageService the way the platform hands it over,
 * then checks the posted notification's channel and texts, and that tapping it starts the app with
 * the message's push_id passed on to MainPageActivity. The app's process is marked as cached
 * first, so the message arrives while the app is not in the foreground. The service handles the
 * message on its own thread while the test thread idles the main looper through StandIn.await.
 */
package com.bravonex.cloudlib.push;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;

import com.bravonex.app.AppStart;
import com.bravonex.app.MainPageActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.bravonex.testing.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void fcmNotificationIsShownOnTheNormalChannelAndItsTapStartsTheApp() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        ActivityManager.RunningAppProcessInfo background =
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        // Cached importance marks the app as not in the foreground when the message is handled.
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(background));

        // a notification message with a data field, delivered as FCM hands it to the app
        Bundle fields = new Bundle();
        fields.putString("from", "1234");
        fields.putString("google.message_id", "0:1");
        fields.putString("gcm.n.e", "1");
        fields.putString("gcm.n.title", "photo_title");
        fields.putString("gcm.n.body", "photo_body");
        fields.putString("push_id", "42");
        // RemoteMessage.toIntent wraps the fields in an intent; RECEIVE is the action FCM uses for
        // incoming messages.
        Intent message = new RemoteMessage(fields).toIntent().setAction("com.google.android.c2dm.intent.RECEIVE");
        FcmMessageService service = Robolectric.setupService(FcmMessageService.class);
        // the service's intent handler (handleIntent, named zzc in this messaging version) runs off the main thread
        Thread worker = new Thread(() -> service.zzc(message));
        worker.start();

        // Waiting on the main thread lets await idle the main looper, so work the worker posts
        // there gets run.
        StandIn.await(() -> shadowOf(manager).size() == 1);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Normal", shown.getChannelId());
        assertEquals("photo_title", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("photo_body", shown.extras.getString(Notification.EXTRA_TEXT));

        // the tap opens the app at its launcher screen, which hands the message's data to the main page
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        Activity main = AppStart.start(tap).get();
        assertEquals(MainPageActivity.class, main.getClass());
        assertEquals("42", main.getIntent().getStringExtra("push_id"));
    }
}
