package com.bravonex.baselib.event;

import com.bravonex.app.iab.PurchaseState;
import com.bravonex.baselib.purchase.PurchasedMaterialLiveData;

/** Hands each new purchase state to the live data the material lists watch. */
public final class PurchaseStateBus {
    private static final PurchaseStateBus INSTANCE = new PurchaseStateBus();

    public static PurchaseStateBus getInstance() {
        return INSTANCE;
    }

    public void post(Object state) {
        if (state instanceof PurchaseState) {
            PurchasedMaterialLiveData.getPurchasedMaterialLiveData().postValue((PurchaseState) state);
        }
    }
}
