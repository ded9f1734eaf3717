package com.bravonex.app.iab;

import com.bravonex.baselib.sns.data.response.iab.IabValidateProductResponse;
import com.bravonex.baselib.sns.data.response.iab.IabValidateSubscribeResponse;

import io.reactivex.Observable;

/** The app server's receipt validation: a new subscription, a renewed one, a bought product. */
public interface IabApi {
    Observable<IabValidateSubscribeResponse> validateSubscribe(String data, String signature);

    Observable<IabValidateSubscribeResponse> updateSubscribe(String data, String signature);

    Observable<IabValidateProductResponse> validateProduct(int materialId, String data, String signature, String productId);
}
