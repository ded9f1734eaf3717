package com.bravonex.app.iab;

import com.bravonex.baselib.sns.data.request.IabReceiptPayload;
import com.bravonex.baselib.sns.data.response.iab.IabValidateProductResponse;
import com.bravonex.baselib.sns.data.response.iab.IabValidateSubscribeResponse;

import d.a.n;

import java.util.Map;

import retrofit2.c.o;
import retrofit2.c.u;

/**
 * Retrofit endpoints for receipt validation; each call sends query flags, dynamic headers and a
 * JSON receipt body.
 */
public interface InAppBillingApiService {
    /**
     * Sends a subscription receipt to the server for validation.
     */
    @retrofit2.c.k(a = "Accept: application/json")
    @o(a = "v1/pay/validateSubscribe")
    n<IabValidateSubscribeResponse> validateSubscribe(
        @u Map<String, String> query,
        @retrofit2.c.j Map<String, String> headers,
        @retrofit2.c.a_2 IabReceiptPayload body);

    @retrofit2.c.k(a = "Accept: application/json")
    @o(a = "v1/pay/validateProduct")
    n<IabValidateProductResponse> validateProduct(
            @u Map<String, String> query,
            @retrofit2.c.j Map<String, String> headers,
            @retrofit2.c.a_2 IabReceiptPayload body);

    /**
     * Shares the subscription response type with validateSubscribe.
     */
    @retrofit2.c.k(a = "Accept: application/json")
    @o(a = "v1/pay/updateSubscribe")
    n<IabValidateSubscribeResponse> updateSubscribe(
            @u Map<String, String> query,
            @retrofit2.c.j Map<String, String> headers,
            @retrofit2.c.a_2 IabReceiptPayload body);
}
