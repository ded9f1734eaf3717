package com.bravonex.app.iab;

import com.bravonex.app.iab.client.IabHelper;

/** The billing client that the purchase check uses: the app's client of Play's billing service. */
public class BillingClient extends IabHelper {
}
