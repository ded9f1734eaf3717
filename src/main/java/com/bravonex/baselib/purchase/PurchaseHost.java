package com.bravonex.baselib.purchase;

import com.bravonex.app.iab.PurchaseState;

/**
 * A screen that knows what the user has bought.
 */
public interface PurchaseHost {
    PurchaseState getPurchaseState();
}
