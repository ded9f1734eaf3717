package com.bravonex.app.iab;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bravonex.baselib.AppConfig;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.config.Crypto;
import com.bravonex.baselib.release.GdprCheckUtils;

import java.io.IOException;

import okhttp3.ab;
import okhttp3.ac;
import okhttp3.t;
import okhttp3.u;

/**
 * Adds MCC, channel, timestamp, device id, platform and a signature header to every request of
 * this client.
 */
public class AuthHeaderInterceptor implements u {
    private static final String PARAM_SEPERATOR = "^$^";
    private static final String MD5_SEPERATOR = "fu#$#";

    @Override
    public ac a(a_2 chain) throws IOException {
        // Timestamp in whole seconds; the same value is sent in X-RequestTime and signed, so both
        // must stay in sync.
        String civilTime = String.valueOf(System.currentTimeMillis()/1000L);
        String urlMd5 = t.e(chain.a().a().toString()).i();
        String body = readBody(chain.a().d());
        String mcc = getMcc(TheApplication.getAppContext());
        // A missing or short SIM operator is replaced by "000" before signing.
        if(TextUtils.isEmpty(mcc)){
            mcc = "000";
        }
        String deviceId = GdprCheckUtils.getDeviceId(TheApplication.getAppContext());
        return chain.a(chain.a().e().b("X-MCC", mcc).b("X-Channel", AppConfig.INSTANCE.getTrackingId())
                .b("X-RequestTime", civilTime).b("X-AuthKey", buildAuthKey(civilTime, urlMd5, mcc, deviceId, body))
                .b("X-Platform", "android").b("X-DeviceID", deviceId).a());
    }

    /**
     * Signs the joined request parameters and returns 32 characters of the result.
     */
    private String buildAuthKey(String timestamp, String urlMd5, String mcc, String deviceId, String body) {
        String result = "";
        String key = Crypto.getSignKey(TheApplication.getAppContext());
        // Field order and separators are part of the signature; changing either produces keys the
        // server will not match.
        String inputParams = timestamp + PARAM_SEPERATOR + urlMd5 + MD5_SEPERATOR + mcc + deviceId + body;
        try {
            result = Crypto.sign(inputParams, key);
        } catch (Exception e) {
            result = "";
        }
        if(TextUtils.isEmpty(result)){
            return "";
        }
        // Takes chars 6 to 37; a signature shorter than 38 chars throws
        // StringIndexOutOfBoundsException.
        return result.substring(6, 38);
    }

    private static String getMcc(Context context) {
        if (context == null) {
            return null;
        }
        String SIM = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
        if (SIM == null || SIM.length() < 5) {
            return null;
        } else {
            // Returns characters 3 and 4 of the operator code, e.g. "46001" gives "01".
            return SIM.substring(3, 5);
        }
    }


    /**
     * Returns an empty string for a null body or a write failure, so such requests are signed with
     * no body part.
     */
    private String readBody(ab body) {
        try {
            f.c_2 requestBuffer = new f.c_2();
            if (null != body) {
                body.a(requestBuffer);
                return requestBuffer.q();
            }
        } catch (IOException e) {
            return "";
        }
        return "";
    }
}
