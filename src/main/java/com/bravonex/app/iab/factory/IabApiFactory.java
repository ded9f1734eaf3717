package com.bravonex.app.iab.factory;

import android.content.Context;

import com.bravonex.app.iab.BillingClient;
import com.bravonex.app.iab.IabApi;
import com.bravonex.app.iab.InAppBillingClient;
import com.bravonex.app.iab.client.IabHelper;

/** Makes the billing clients: the app server's receipt validation and Play billing's client. */
public class IabApiFactory {
    public IabApi create(Context context) {
        return new InAppBillingClient();
    }

    public BillingClient create() {
        return new BillingClient();
    }

    public IabHelper createHelper() {
        return new BillingClient();
    }
}
