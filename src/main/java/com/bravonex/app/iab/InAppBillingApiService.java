/*
 * Declares the three receipt POST endpoints as a Retrofit interface, which InAppBillingClient
 * turns into an implementation. Each method sends a JSON IabReceiptPayload body, caller-supplied
 * query parameters and headers, and a fixed Accept: application/json header. Each returns an
 * RxJava Observable that performs the call when subscribed.
 */
package com.bravonex.app.iab;

import com.bravonex.baselib.sns.data.request.IabReceiptPayload;
import com.bravonex.baselib.sns.data.response.iab.IabValidateProductResponse;
import com.bravonex.baselib.sns.data.response.iab.IabValidateSubscribeResponse;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

public interface InAppBillingApiService {
    /**
     * Sends a subscription receipt to the server for validation.
     */
    @Headers("Accept: application/json")
    @POST("v1/pay/validateSubscribe")
    Observable<IabValidateSubscribeResponse> validateSubscribe(
        @QueryMap Map<String, String> query,
        @HeaderMap Map<String, String> headers,
        @Body IabReceiptPayload body);

    /**
     * Validates a receipt for a one-time product and returns the product response type rather than
     * the subscription one.
     */
    @Headers("Accept: application/json")
    @POST("v1/pay/validateProduct")
    Observable<IabValidateProductResponse> validateProduct(
            @QueryMap Map<String, String> query,
            @HeaderMap Map<String, String> headers,
            @Body IabReceiptPayload body);

    /**
     * Same request shape and response type as validateSubscribe, sent to the update path.
     */
    @Headers("Accept: application/json")
    @POST("v1/pay/updateSubscribe")
    Observable<IabValidateSubscribeResponse> updateSubscribe(
            @QueryMap Map<String, String> query,
            @HeaderMap Map<String, String> headers,
            @Body IabReceiptPayload body);
}
