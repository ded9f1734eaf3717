/*
 * Handles broadcasts sent when a push notification is deleted, choosing by intent action between a
 * social and an admin push path. Both paths log a statistics event and then report the push id to
 * PushNotificationTracker with tag 3; other actions are ignored.
 */
package com.bravonex.cloudlib.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bravonex.baselib.CmsBaseReceiver;
import com.bravonex.baselib.stat.event.NotificationEvent;

public class DeleteNotifyReceiver extends CmsBaseReceiver {

    @Override
    public void onCmsReceive(Context context, Intent intent) {
        String action = "";
        if (intent != null) {
            action = intent.getAction();
        }
        // A null intent leaves action empty and returns here, so later intent reads are non-null.
        if (TextUtils.isEmpty(action)) {
            return;
        }
        int type = intent.getIntExtra("pushType", 0);
        if (action.equals("del_gcm_push_notification_with_social")) {
            handleSocialDelete(context, intent, type);
        } else if (action.equals("del_gcm_push_notification_with_admin_push")) {
            handleAdminDelete(context, intent, type);
        }
    }

    private void handleSocialDelete(Context context, Intent intent, int type) {
        // Way and result default to 0 and 2 when the extras are missing.
        byte way = intent.getByteExtra("del_gcm_notification_result_way", (byte) 0);
        byte result = intent.getByteExtra("del_gcm_notification_result_type", (byte) 2);
        new NotificationEvent(way, result, (byte) 3, type).send();
        PushNotificationTracker.reportNotificationDeleted(context,
                intent.getStringExtra("del_gcm_notification_push_id"),
                3);
    }

    private void handleAdminDelete(Context context, Intent intent, int type) {
        String pushId = intent.getStringExtra("del_gcm_notification_push_id");
        int actionType = intent.getIntExtra("del_gcm_notification_action_type", 0);
        // reportPushDelete sends no event for type 29, but the tracker call below still runs.
        PushDeleteStats.reportPushDelete(type, pushId, (byte) 3, actionType);
        PushNotificationTracker.reportNotificationDeleted(context,
                pushId,
                3);
    }
}
