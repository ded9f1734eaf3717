package com.bravonex.cloudlib.push;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.release.GdprCheckUtils;
import com.bravonex.testing.StandIn;
import com.google.gson.JsonObject;

import org.junit.Before;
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
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TheApplication.init(app);
        GdprCheckUtils.init(app);
    }

    @Test
    public void fcmNotificationMessageIsShownOnTheNormalChannel() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("Normal", "Normal", NotificationManager.IMPORTANCE_DEFAULT));
        ActivityManager.RunningAppProcessInfo background =
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(background));

        // a notification message as FCM hands it to the app
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "1234").putExtra("google.message_id", "0:1")
                .putExtra("gcm.n.e", "1").putExtra("gcm.n.title", "photo_title").putExtra("gcm.n.body", "photo_body");
        FcmMessageService service = Robolectric.setupService(FcmMessageService.class);
        // the service's intent handler (handleIntent, named zzc in this messaging version) runs off the main thread
        Thread worker = new Thread(() -> service.zzc(message));
        worker.start();

        StandIn.await(() -> shadowOf(manager).size() == 1);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Normal", shown.getChannelId());
        assertEquals("photo_title", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("photo_body", shown.extras.getString(Notification.EXTRA_TEXT));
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
