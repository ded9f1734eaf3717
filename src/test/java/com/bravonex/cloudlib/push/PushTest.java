package com.bravonex.cloudlib.push;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.bravonex.app.AppStart;
import com.bravonex.app.MainPageActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.bravonex.testing.StandIn;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void fcmNotificationIsShownOnTheNormalChannelAndItsTapStartsTheApp() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        ActivityManager.RunningAppProcessInfo background =
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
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
        Intent message = new RemoteMessage(fields).toIntent().setAction("com.google.android.c2dm.intent.RECEIVE");
        FcmMessageService service = Robolectric.setupService(FcmMessageService.class);
        // the service's intent handler (handleIntent, named zzc in this messaging version) runs off the main thread
        Thread worker = new Thread(() -> service.zzc(message));
        worker.start();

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

    @Test
    public void deletedAdminPushIsRecorded() {
        app.sendBroadcast(new Intent("del_gcm_push_notification_with_admin_push").setPackage(app.getPackageName())
                .putExtra("pushType", 5).putExtra("del_gcm_notification_push_id", "-42")
                .putExtra("del_gcm_notification_action_type", 2));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        JsonObject record = StandIn.request("/v1/infoc", "data",
                "result_way=8&noti_type=0&operation=3&gcm_id=42&popup=0&push_type=5");
        assertEquals("NotificationEvent", record.getAsJsonObject("params").get("table").getAsString());
    }

    @Test
    public void deletedSocialPushIsRecordedWithItsResult() {
        app.sendBroadcast(new Intent("del_gcm_push_notification_with_social").setPackage(app.getPackageName())
                .putExtra("pushType", 7).putExtra("del_gcm_notification_result_way", (byte) 4)
                .putExtra("del_gcm_notification_result_type", (byte) 1));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        StandIn.request("/v1/infoc", "data", "result_way=4&noti_type=1&operation=3&gcm_id=0&popup=0&push_type=7");
    }

    @Test
    public void snsTokenGoesToThePushServerWithTheFcmRegistration() {
        Settings.System.putString(app.getContentResolver(), Settings.System.ANDROID_ID, "android-1");
        Robolectric.setupService(FcmMessageService.class).onNewToken("fcm-reg-1");
        app.getSharedPreferences("pushservice", Context.MODE_PRIVATE).edit().putString("snsToken", "sns-1").apply();

        PushTokenManager.registerSnsToken(app, "sns-1");

        JsonObject sent = StandIn.request("/v1/push/token", "reg_id", "fcm-reg-1").getAsJsonObject("params");
        assertEquals("sns-1", sent.get("token").getAsString());
        assertEquals("2", sent.get("type").getAsString());
        assertEquals("android-1", sent.get("client_id").getAsString());
        // the push server accepted the unregistration, so the stored token goes
        StandIn.await(() -> app.getSharedPreferences("pushservice", Context.MODE_PRIVATE).getString("snsToken", null) == null);
        assertNull(app.getSharedPreferences("pushservice", Context.MODE_PRIVATE).getString("snsToken", null));
    }
}
