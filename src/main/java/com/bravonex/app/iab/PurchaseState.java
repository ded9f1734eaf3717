/*
 * Mutable holder for billing state keyed by SKU: a map of PurchaseHolder entries, the full and
 * owned SKU sets, a pay-info listener and an enabled flag. Setters keep the passed references, so
 * later changes by the caller show through here.
 */
package com.bravonex.app.iab;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class PurchaseState {
    HashMap<String, PurchaseHolder> purchaseHolders;
    PremiumService.PremiumPayInfo listener;
    Set<String> skus;
    HashSet<String> ownedSkus;
    boolean enabled;

    public boolean isPurchased(String sku) {
        // True only when the map exists, contains the SKU and that holder has a purchase or label.
        // A key mapped to null throws NullPointerException on the last test.
        return purchaseHolders != null && purchaseHolders.containsKey(sku) && purchaseHolders.get(sku).hasPurchaseOrListener();
    }

    public void setPurchaseHolders(HashMap<String, PurchaseHolder> purchaseHolders) {
        this.purchaseHolders = purchaseHolders;
    }

    public HashSet<String> getOwnedSkus() {
        return ownedSkus;
    }

    public void setOwnedSkus(HashSet<String> ownedSkus) {
        this.ownedSkus = ownedSkus;
    }

    public void setListener(PremiumService.PremiumPayInfo listener) {
        this.listener = listener;
    }

    public Set<String> getSkus() {
        return skus;
    }

    public void setSkus(Set<String> allSkus) {
        this.skus = allSkus;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public HashMap<String, PurchaseHolder> getPurchaseHolders() {
        return purchaseHolders;
    }
}
