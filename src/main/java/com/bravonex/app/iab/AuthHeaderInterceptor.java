/*
 * Adds identifying and signing headers to every outgoing OkHttp request. intercept reads the
 * request body with readBody and gets a two-character code from the SIM operator with getMcc,
 * falling back to "000". It then passes the time, the URL path, that code, the device id and the
 * body to buildAuthKey, which signs them with a key from Crypto. The signed value is sent as
 * X-AuthKey next to the separate headers that carry its inputs.
 */
package com.bravonex.app.iab;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bravonex.baselib.AppConfig;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.config.Crypto;
import com.bravonex.baselib.release.GdprCheckUtils;

import java.io.IOException;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;

public class AuthHeaderInterceptor implements Interceptor {
    private static final String PARAM_SEPERATOR = "^$^";
    private static final String MD5_SEPERATOR = "fu#$#";

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Whole seconds since the epoch, so 1234567 ms becomes "1234". The same string goes into
        // X-RequestTime and into the signed input, so both must come from this one value.
        String civilTime = String.valueOf(System.currentTimeMillis()/1000L);
        String urlMd5 = HttpUrl.get(chain.request().url().toString()).encodedPath();
        String body = readBody(chain.request().body());
        String mcc = getMcc(TheApplication.getAppContext());
        // A missing context or a short SIM operator gives "000", so the header and the signature
        // always carry some value.
        if(TextUtils.isEmpty(mcc)){
            mcc = "000";
        }
        String deviceId = GdprCheckUtils.getDeviceId(TheApplication.getAppContext());
        return chain.proceed(chain.request().newBuilder().addHeader("X-MCC", mcc).addHeader("X-Channel", AppConfig.INSTANCE.getTrackingId())
                .addHeader("X-RequestTime", civilTime).addHeader("X-AuthKey", buildAuthKey(civilTime, urlMd5, mcc, deviceId, body))
                .addHeader("X-Platform", "android").addHeader("X-DeviceID", deviceId).build());
    }

    /**
     * Signs the joined request parameters and returns 32 characters of the result.
     */
    private String buildAuthKey(String timestamp, String urlMd5, String mcc, String deviceId, String body) {
        String result = "";
        String key = Crypto.getSignKey(TheApplication.getAppContext());
        String inputParams = timestamp + PARAM_SEPERATOR + urlMd5 + MD5_SEPERATOR + mcc + deviceId + body;
        try {
            result = Crypto.sign(inputParams, key);
        } catch (Exception e) {
            result = "";
        }
        if(TextUtils.isEmpty(result)){
            return "";
        }
        // Keeps the characters at index 6 through 37, 32 in total. A non-empty signature shorter
        // than 38 characters throws StringIndexOutOfBoundsException here.
        return result.substring(6, 38);
    }

    private static String getMcc(Context context) {
        if (context == null) {
            return null;
        }
        String SIM = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
        // Takes the characters at index 3 and 4 of the SIM operator string, so "12345" gives "45".
        // A null context or an operator shorter than 5 characters gives null.
        if (SIM == null || SIM.length() < 5) {
            return null;
        } else {
            return SIM.substring(3, 5);
        }
    }


    /**
     * Copies the body into an in-memory buffer and decodes it as UTF-8. A null body or an
     * IOException while writing gives an empty string, so requests without a body are still
     * signed.
     */
    private String readBody(RequestBody body) {
        try {
            okio.Buffer requestBuffer = new okio.Buffer();
            if (null != body) {
                body.writeTo(requestBuffer);
                return requestBuffer.readUtf8();
            }
        } catch (IOException e) {
            return "";
        }
        return "";
    }
}
