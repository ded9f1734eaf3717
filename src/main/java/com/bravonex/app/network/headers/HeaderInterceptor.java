/*
 * Adds four headers to every OkHttp request before it proceeds: a SIM-derived operator code, the
 * tracking ID, the request time and a signed auth key. The key is signed over the request time,
 * the URL path after baseUrl, the operator code, the country and at most the first 50 bytes of the
 * request body.
 */
package com.bravonex.app.network.headers;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bravonex.baselib.AppConfig;
import com.bravonex.baselib.AppUtilsKt;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.config.Crypto;
import com.bravonex.baselib.release.GdprCheckUtils;

import kotlin.text.Charsets;

import okio.Buffer;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HeaderInterceptor implements Interceptor {
    String baseUrl;
    public HeaderInterceptor(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        String currentTime = String.valueOf(System.currentTimeMillis());
        // The path is taken by cutting baseUrl.length() characters from the front without checking
        // the prefix. The request URL must therefore start with baseUrl, and it must be at least
        // that long, or substring throws.
        String method = chain.request().url().toString().substring(baseUrl.length());

        String body = "";
        if ((chain.request() != null) && (chain.request().body() != null))
        {
            // The body is read as UTF-8 and re-encoded to bytes, so the cap of 50 applies to
            // bytes, not characters. The end index passed to sliceBytes is min(length, 50) - 1;
            // for example, it is 49 for a 120-byte body and -1 for an empty one.
            byte[] bodyBytes = readRequestBody(chain.request().body()).getBytes(Charsets.UTF_8);
            int maxBodyLength = 50;
            bodyBytes = AppUtilsKt.sliceBytes(bodyBytes,0, Math.min(bodyBytes.length, maxBodyLength)-1);
            // ISO-8859-1 maps each byte to one character. Because the signature is also computed
            // with ISO-8859-1, the sliced bytes survive unchanged into the signed string.
            body = new String(bodyBytes,Charsets.ISO_8859_1);
        }

        String telOperator = getMobileNetworkCode(TheApplication.getAppContext());
        // A missing context, a SIM operator shorter than five characters or an empty result all
        // fall back to "000".
        if(TextUtils.isEmpty(telOperator)) {
            telOperator = "000";
        }
        String country = GdprCheckUtils.getCountry();
        Request request = chain.request().newBuilder()
                .addHeader("X-MCC", telOperator)
                .addHeader("X-Channel", AppConfig.INSTANCE.getTrackingId())
                .addHeader("X-RequestTime", currentTime)
                .addHeader("X-AuthKey", buildAuthKey(currentTime, method, telOperator, country, body))
                .build();

        return chain.proceed(request);
    }

    private static String buildAuthKey(String currentTime, String method, String telOperator, String country, String body) {
        String keyPurify = Crypto.getKey(TheApplication.getAppContext());
        // Every field is concatenated in a fixed order with literal separators. Changing the order
        // or the separators changes every key produced.
        String authKey = currentTime + "^$^" + method + "fu#$#" + telOperator + country + body;
        String encodedAuthKey = "";
        try {
            encodedAuthKey = Crypto.sign(authKey, keyPurify, Charsets.ISO_8859_1);
        } catch (Exception ignore) {}
        // A signing exception leaves encodedAuthKey empty, so the header is sent with an empty
        // value rather than the request failing.
        if(TextUtils.isEmpty(encodedAuthKey)) {
            return "";
        } else {
            // Returns the 32 characters at positions 6 to 37 of the signature, so the signature
            // must be at least 38 characters long.
            return encodedAuthKey.substring(6, 38);
        }
    }

    //@param context A context for retrieving the system service
    // @return String MobileNetworkCode
    private static String getMobileNetworkCode(Context context) {
        if (context == null) {
            return null;
        }
        TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        String simOperator = telephonyManager.getSimOperator();

        // getSimOperator returns the MCC followed by the MNC. Characters 3 and 4 are the first two
        // MNC digits; for example, "310260" gives "26", and a three-digit MNC is cut to two
        // digits.
        if (simOperator != null && simOperator.length() >= 5) {
            return simOperator.substring(3,5);
        }
        return null;
    }

    private static String readRequestBody(@NonNull RequestBody body) {
        try {
            Buffer buffer = new Buffer();
            // writeTo copies the body into an in-memory buffer so it can be read as a string. If
            // writing fails, a fixed string is returned and becomes part of the signed input.
            body.writeTo(buffer);
            return buffer.readUtf8();
        } catch (IOException e) {
            return "did not work";
        }
    }
}
