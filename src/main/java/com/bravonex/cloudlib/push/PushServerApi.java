package com.bravonex.cloudlib.push;

import android.content.Context;

import com.bravonex.baselib.AppConfig;
import com.bravonex.baselib.http.HttpClient;
import com.bravonex.baselib.release.GdprCheckUtils;

import org.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The push server's token API on the app server: POST /v1/push/token with the SNS token, the
 * type (1 registers it, 2 unregisters it), this device's client id and the push registration id.
 */
final class PushServerApi {

    private PushServerApi() {
    }

    /** Sends the token; true only when the server accepted it (HTTP 200 and code 0). Blocks: call it off the main thread. */
    static boolean sendSnsToken(String token, int type, String clientId, String regId) {
        Request request = new Request.Builder()
                .url(AppConfig.INSTANCE.getApiUrl() + "/v1/push/token")
                .post(new FormBody.Builder()
                        .add("token", token == null ? "" : token)
                        .add("type", String.valueOf(type))
                        .add("client_id", clientId == null ? "" : clientId)
                        .add("reg_id", regId)
                        .build())
                .build();
        try (Response response = HttpClient.getInstance().getClient().newCall(request).execute()) {
            return response.isSuccessful() && response.body() != null
                    && new JSONObject(response.body().string()).optInt("code", -1) == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** The id the push server knows this device by. */
    static String getClientId(Context context) {
        return GdprCheckUtils.getDeviceId(context);
    }
}
