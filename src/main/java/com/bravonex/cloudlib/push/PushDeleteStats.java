/*
 * Turns push deletion details into NotificationEvent statistics; type 29 reads way and result
 * extras from the intent instead of using the push id.
 */
package com.bravonex.cloudlib.push;

import android.content.Intent;
import android.text.TextUtils;

import com.bravonex.baselib.stat.event.NotificationEvent;

public class PushDeleteStats {
    /**
     * Report event for push delete
     */
    public static void reportDeleteAction(Intent intent, String pushId, int type, int actionType) {
        // This path passes result 2, while DeleteNotifyReceiver passes 3.
        if (type == 29) {
            reportDeleteViaIntent(intent);
        } else {
            reportPushDelete(type, pushId, (byte) 2, actionType);
        }
    }

    private static void reportDeleteViaIntent(Intent intent) {
        byte way = intent.getByteExtra("del_gcm_notification_result_way", (byte) 0);
        byte result = intent.getByteExtra("del_gcm_notification_result_type", (byte) 2);
        new NotificationEvent(way, result, (byte) 2, 29).send();
    }

    public static void reportPushDelete(int type, String pushId, byte result, int actionType) {
        if (type == 29) {
            return;
        }

        int id = 0;
        try {
            if (!TextUtils.isEmpty(pushId)) {
                // Empty or non-numeric ids become 0 and negatives are made positive, e.g. "-42"
                // gives 42.
                id = Math.abs(Integer.valueOf(pushId));
            }
        } catch (Exception e) {
            id = 0;
        }
        int action = 6;
        // actionType 1 maps to action 7, 2 to 8, and 0 or anything else to 6.
        switch (actionType) {
            case 1:
                action = 7;
                break;

            case 2:
                action = 8;
                break;

            case 0:
            default:
                action = 6;
                break;
        }
        new NotificationEvent((byte) action, result, id, type).send();
    }
}
