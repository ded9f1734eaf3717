package com.bravonex.app.iab;

import android.os.Build;
import android.text.TextUtils;

import com.bravonex.app.iab.IabApi;
import com.bravonex.baselib.common.BuildEnv;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.config.RemoteConfig;
import com.bravonex.baselib.http.HttpClientFactory;
import com.bravonex.baselib.prefs.PremiumPrefs;
import com.bravonex.baselib.release.GdprCheckUtils;
import com.bravonex.baselib.sns.account.SessionManager;
import com.bravonex.baselib.sns.data.request.IabReceiptPayload;
import com.bravonex.baselib.sns.data.request.IabReceiptPayloadBuilder;
import com.bravonex.baselib.sns.data.response.iab.IabValidateProductResponse;
import com.bravonex.baselib.sns.data.response.iab.IabValidateSubscribeResponse;

import d.a.n;

import java.util.HashMap;
import java.util.Map;

import okhttp3.x;

import retrofit2.r;

/** Provides API to client code for communicating with remote API server.
 *  Provides simple Observable interface. */

public class InAppBillingClient extends HttpClientFactory implements IabApi {
    /**
     * Chosen once at class load; later changes to the staging flag do not affect existing clients.
     */
    public static final String defaultHost = BuildEnv.isStaging() ? com.bravonex.baselib.AppConfig.INSTANCE.getStageApiUrl(): com.bravonex.baselib.AppConfig.INSTANCE.getApiUrl();

    private String host;
    private InAppBillingApiService apiService;

    public InAppBillingClient() {
        initService(defaultHost);
    }

    private void initService(String host) {
        this.host = host;
        apiService = createApiService();
    }

    /**
     * The interceptor is added to the client so every request made by this service is signed.
     */
    private InAppBillingApiService createApiService() {
        x httpClient = createBuilder("InAppBillingApiService")
                .a(new AuthHeaderInterceptor())
                .a();

        r retrofit = new r.a_2()
                .a(host)
                .a(httpClient)
                .a(retrofit2.a.a.h.a())
                .a(retrofit2.b.a.a_2.a())
                .a();

        return retrofit.a(InAppBillingApiService.class);
    }

    @Override
    public n<IabValidateSubscribeResponse> validateSubscribe(String data, String signature) {
        // Empty receipt data throws only in debug builds; release builds send the request anyway.
        if ((TextUtils.isEmpty(data) || TextUtils.isEmpty(signature)) && BuildEnv.isDebug()) {
            throw new RuntimeException("You should provide correct data to use API!!!");
        }

        Map<String, String> headers = buildHeaders();
        Map<String, String> query = new HashMap<>();
        // Debug builds mark requests with debug=1 so the server can treat them separately.
        if (BuildEnv.isDebug()) {
            query.put("debug", "1");
        }

        IabReceiptPayload payload = buildReceiptPayload(0, data, signature);
        // The returned Observable is subscribed on a background scheduler.
        return apiService.validateSubscribe(query, headers, payload).b(d.a.i.a_2.b());
    }

    @Override
    public n<IabValidateProductResponse> validateProduct(int materialId, String data, String signature, String productId) {
        Map<String, String> headers = buildHeaders();
        Map<String, String> query = new HashMap<>();
        if (BuildEnv.isDebug()) {
            query.put("debug", "1");
        }
        // Product validation adds product and app id headers on top of the shared ones.
        headers.put("X-ProductID", productId);
        headers.put("X-AppID", String.valueOf(916242));
        IabReceiptPayload payload = buildReceiptPayload(materialId, data, signature);

        return apiService.validateProduct(query, headers, payload).b(d.a.i.a_2.b());
    }

    private Map<String, String> buildHeaders() {
        Map<String, String> map = new HashMap<>();
        String uniqueId = getUniqueId();
        String token;
        if ( SessionManager.getInstance().getSession() != null ){
            token = SessionManager.getInstance().getSession().getToken();
        }else{
            token="";
        }
        //Using event uid and token
        if (PremiumPrefs.INSTANCE.isFreeEventActive()){
            uniqueId = RemoteConfig.INSTANCE.getFreeEventUid();
            token = RemoteConfig.INSTANCE.getFreeEventToken();
        }
        map.put("X-UniqueID", uniqueId);
        // The session token header is omitted when empty, so anonymous users send only X-UniqueID.
        if (!TextUtils.isEmpty(token)) {
            map.put("X-SessionToken", token);
        }
        return map;
    }

    private String getUniqueId() {
        return GdprCheckUtils.getUniqueId();
    }

    private IabReceiptPayload buildReceiptPayload(int materialId, String data, String signature) {
        IabReceiptPayload.Receipt receipt
                = null;
        // If either data or signature is null the payload carries no receipt at all.
        if(data != null && signature != null){
            receipt = new IabReceiptPayload.Receipt(data, signature);
        }
        return new IabReceiptPayloadBuilder()
                .setReceipt(receipt)
                .setVersion(DialogUtils.getAppVersion(TheApplication.getApplication().getApplicationContext()))
                .setCountry(DialogUtils.getCountry())
                .setDeviceModel(Build.BRAND+"_"+Build.MODEL)
                .setLocale(DialogUtils.getLocale())
                .setPlatformVersion(Build.VERSION.RELEASE)
                .setMaterial(materialId)
                .createIabReceiptPayload();
    }
}
