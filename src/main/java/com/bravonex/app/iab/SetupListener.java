package com.bravonex.app.iab;

/** Told when the billing client's setup has finished, successfully or not. */
public interface SetupListener {
    void onIabSetupFinished(IabResult result);
}
