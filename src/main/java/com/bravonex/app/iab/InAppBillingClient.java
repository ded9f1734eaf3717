/*
 * Implements IabApi by calling the receipt endpoints of InAppBillingApiService over Retrofit. The
 * constructor picks the host and builds one OkHttp client with AuthHeaderInterceptor, a Gson
 * converter and an RxJava2 call adapter, so every call also carries the interceptor's signing
 * headers. Each public method builds its own headers with buildHeaders and adds debug=1 to the
 * query in debug builds. It wraps the receipt and device details with buildReceiptPayload and
 * returns an Observable set to subscribe on the io scheduler.
 */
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

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/** Provides API to client code for communicating with remote API server.
 *  Provides simple Observable interface. */

public class InAppBillingClient extends HttpClientFactory implements IabApi {
    /**
     * Evaluated once when the class loads, so a later change of staging mode does not change the
     * host of new clients.
     */
    public static final String defaultHost = BuildEnv.isStaging() ? com.bravonex.baselib.AppConfig.INSTANCE.getStageApiUrl(): com.bravonex.baselib.AppConfig.INSTANCE.getApiUrl();

    private String host;
    private InAppBillingApiService apiService;

    public InAppBillingClient() {
        initService(defaultHost);
    }

    private void initService(String host) {
        // host must be assigned before createApiService runs, because baseUrl reads this field.
        this.host = host;
        apiService = createApiService();
    }

    private InAppBillingApiService createApiService() {
        OkHttpClient httpClient = createBuilder("InAppBillingApiService")
                .addInterceptor(new AuthHeaderInterceptor())
                .build();

        // Retrofit rejects a base URL whose path does not end in "/", so host must end with one
        // for the relative endpoint paths to resolve.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(host)
                .client(httpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofit.create(InAppBillingApiService.class);
    }

    @Override
    public Observable<IabValidateSubscribeResponse> validateSubscribe(String data, String signature) {
        // Only debug builds reject an empty data or signature. Release builds send the request
        // anyway, and a null value there leaves the payload without a receipt.
        if ((TextUtils.isEmpty(data) || TextUtils.isEmpty(signature)) && BuildEnv.isDebug()) {
            throw new RuntimeException("You should provide correct data to use API!!!");
        }

        Map<String, String> headers = buildHeaders();
        Map<String, String> query = new HashMap<>();
        if (BuildEnv.isDebug()) {
            query.put("debug", "1");
        }

        // Subscriptions pass 0 as the material id; only validateProduct passes a caller-supplied
        // id.
        IabReceiptPayload payload = buildReceiptPayload(0, data, signature);
        return apiService.validateSubscribe(query, headers, payload).subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<IabValidateProductResponse> validateProduct(int materialId, String data, String signature, String productId) {
        Map<String, String> headers = buildHeaders();
        Map<String, String> query = new HashMap<>();
        if (BuildEnv.isDebug()) {
            query.put("debug", "1");
        }
        // Product calls add the product id and a fixed app id to the shared headers.
        headers.put("X-ProductID", productId);
        headers.put("X-AppID", String.valueOf(916242));
        IabReceiptPayload payload = buildReceiptPayload(materialId, data, signature);

        return apiService.validateProduct(query, headers, payload).subscribeOn(Schedulers.io());
    }

    /** The state of a subscription bought earlier, as the billing service reports it again. */
    @Override
    public Observable<IabValidateSubscribeResponse> updateSubscribe(String data, String signature) {
        // Unlike validateSubscribe, there is no debug-time check of data or signature here.
        Map<String, String> query = new HashMap<>();
        if (BuildEnv.isDebug()) {
            query.put("debug", "1");
        }
        IabReceiptPayload payload = buildReceiptPayload(0, data, signature);
        return apiService.updateSubscribe(query, buildHeaders(), payload).subscribeOn(Schedulers.io());
    }

    /**
     * Starts from the GDPR unique id and the session token, which is empty when there is no
     * session. When a free event is active, both are replaced with the remote free-event values,
     * so those take precedence. X-SessionToken is left out when the final token is empty, while
     * X-UniqueID is always added.
     */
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
            uniqueId = RemoteConfig.INSTANCE.getFree_event_uid();
            token = RemoteConfig.INSTANCE.getFree_event_token();
        }
        map.put("X-UniqueID", uniqueId);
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
        // Both parts must be non-null to build a receipt; otherwise setReceipt gets null.
        if(data != null && signature != null){
            receipt = new IabReceiptPayload.Receipt(data, signature);
        }
        // Device model joins brand and model with an underscore, so brand "x" and model "y" give
        // "x_y".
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
