/*
 * Sends an SNS token to the push server on a background executor and records it in the
 * "pushservice" preferences once the server accepts it. Sending needs the push registration id
 * under "regid", which FcmMessageService stores when FCM issues a token; without it the call does
 * nothing. The initialized flag is set on first use by initPushService.
 */
package com.bravonex.cloudlib.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravonex.baselib.common.ExecutorHolder;

/**
 * Manager to manage the SNS push token
 */

public final class PushTokenManager {

    /**
     * Set by initPushService: the push service (FCM) needs no more set-up here.
     */
    private static boolean initialized = false;

    /**
     * Sends the SNS token to the push server with the register type and
     * stores the token on success.
     */
    public static void registerSnsToken(Context context, final String token) {
        updateSnsToken(context, token, true);
    }

    private static void updateSnsToken(Context context, final String token, final boolean register) {
        // The first call triggers initPushService, which only sets the flag, so the check below
        // passes.
        if (!initialized) {
            initPushService(context);
        }

        if (!initialized) {
            return;
        }

        // The application context is captured so the queued task does not hold the caller's
        // context.
        final Context appContext = context.getApplicationContext();
        final String regId = getPushPreferences(context).getString(
                "regid", null);
        if (regId == null) {
            return;
        }

        ExecutorHolder.getExecutor().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        // Type 1 registers and 2 unregisters; a failed send leaves the stored
                        // snsToken unchanged.
                        boolean success = PushServerApi
                                .sendSnsToken(token, register ? 1
                                                : 2,
                                        PushServerApi.getClientId(appContext), regId);

                        if (success) {
                            if (register) {
                                getPushPreferences(appContext).edit()
                                        .putString("snsToken", token).apply();
                            } else {
                                getPushPreferences(appContext).edit()
                                        .remove("snsToken").apply();
                            }
                        }
                    }
                });
    }


    private static SharedPreferences getPushPreferences(Context context) {
        return context.getSharedPreferences(
                "pushservice", Context.MODE_PRIVATE);
    }

    public static void initPushService(Context context) {
        initialized = true;
    }
}
