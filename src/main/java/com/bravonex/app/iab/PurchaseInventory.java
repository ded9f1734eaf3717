package com.bravonex.app.iab;

import com.bravonex.app.iab.Purchase;
import com.bravonex.app.iab.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Represents a block of information about in-app items. */
public class PurchaseInventory {

    /**
     * Subscription details and purchases are kept separately; holding a subscription detail does
     * not imply a purchase.
     */
    private Map<String, SkuDetails> subscriptionsBySku;
    private Map<String,Purchase> purchasesBySku;

    public PurchaseInventory() {
        subscriptionsBySku = new HashMap<>();
        purchasesBySku = new HashMap<>();
    }
    /** Returns the listing details for a subscriptions. */
    public SkuDetails getSubscription(String sku){
        return subscriptionsBySku.get(sku);
    }
    /** Returns purchase information for a given product, or null if there is no purchase. */
    public Purchase getPurchase(String sku) {
        return purchasesBySku.get(sku);
    }
    /** Returns whether or not there exists a purchase of the given product. */
    public boolean hasPurchase(String sku) {
        return purchasesBySku.containsKey(sku);
    }

    /** Returns whether or not there exists details of the given subscription. */
    public boolean hasSubscription(String sku){
        return subscriptionsBySku.containsKey(sku);
    }
    /** Return all the purchases in the inventory **/
    public List<Purchase> getAllPurchases() {
        // Returns a new list, so callers can modify it without affecting the inventory.
        return new ArrayList<>(purchasesBySku.values());
    }

    /**
     * A later entry with the same SKU replaces the earlier one.
     */
    public void addSubscription(SkuDetails sd) {
        subscriptionsBySku.put(sd.getSku(), sd);
    }

    public void addPurchase(Purchase p) {
        purchasesBySku.put(p.getSku(), p);
    }

    /**
     * Considers purchases only; an inventory holding only subscription details counts as empty.
     */
    public boolean isEmpty(){
        return purchasesBySku.size() == 0;
    }
}
