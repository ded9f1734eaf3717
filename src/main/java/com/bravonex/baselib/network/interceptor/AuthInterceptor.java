/*
 * Adds a fixed set of headers to each outgoing OkHttp request. They carry a code taken from the
 * SIM operator, the tracking id, the request time in Unix seconds and a key built from those
 * values, along with the platform, the device id and an app id. The path fed into the key is the
 * URL text after the first baseUrl.length() characters. Each request URL is therefore assumed to
 * start with baseUrl, and the path includes any query string.
 */
package com.bravonex.baselib.network.interceptor;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bravonex.baselib.AppConfig;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.config.Crypto;
import com.bravonex.baselib.release.GdprCheckUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AuthInterceptor implements Interceptor {

    String baseUrl;

    public AuthInterceptor(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The same seconds value goes into X-RequestTime and into the key input, so both describe
        // one instant.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String anyPath = chain.request().url().toString().substring(baseUrl.length());
        String mccCode = getMccCode(TheApplication.getAppContext());
        if(TextUtils.isEmpty(mccCode)) mccCode = "000";
        String deviceId = GdprCheckUtils.getDeviceId();
        Request request = chain.request().newBuilder()
                .addHeader("X-MCC", mccCode)
                .addHeader("X-Channel", AppConfig.INSTANCE.getTrackingId())
                .addHeader("X-RequestTime", timestamp)
                .addHeader("X-AuthKey", buildAuthKey(timestamp, anyPath, mccCode, deviceId))
                .addHeader("X-Platform", "android")
                .addHeader("X-DeviceID", deviceId)
                .addHeader("X-AppID", String.valueOf(916242))
                .build();
        return chain.proceed(request);
    }

    /**
     * Joins the inputs with fixed separators, encrypts them with the key from Crypto and keeps the
     * 32 characters from index 6 to 37. An exception or an empty result gives an empty header
     * value.
     */
    private static String buildAuthKey(String timestamp, String anyPath, String mccCode, String deviceId) {
        String result = "";
        String key = Crypto.getKey(TheApplication.getAppContext());
        String org = timestamp + "^$^" + anyPath + "fu#$#" + mccCode + deviceId;
        try {
            result = Crypto.encrypt(org, key);
        } catch(Exception ignore) {
        }
        if(TextUtils.isEmpty(result)) return "";
        return result.substring(6, 38);
    }

    private static String getMccCode(Context context) {
        if(context == null) return null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String simOperator = tm.getSimOperator();
        // Takes the fourth and fifth characters, so "12345" gives "45". A null or shorter string
        // returns null, and the caller then uses "000".
        if(simOperator != null && simOperator.length() >= 5) {
            return simOperator.substring(3, 5);
        }
        return null;
    }
}
