/*
 * Pairs an optional Purchase with an optional PurchaseLabel. hasPurchaseOrListener reports true
 * once either one is set, which is what PurchaseState.isPurchased tests.
 */
package com.bravonex.app.iab;

import com.bravonex.app.iab.Purchase;

public class PurchaseHolder {
    private Purchase purchase;
    private PurchaseLabel listener;

    public boolean hasPurchaseOrListener() {
        return purchase != null || listener != null;
    }

    public Purchase getPurchase() {
        return purchase;
    }

    public void setPurchase(Purchase purchase) {
        this.purchase = purchase;
    }

    public void setListener(PurchaseLabel listener) {
        this.listener = listener;
    }

    /**
     * Holds only a name string, set through setName.
     */
    public static class PurchaseLabel {
        String name;

        public void setName(String name) {
            this.name = name;
        }
    }
}
