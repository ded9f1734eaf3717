package com.bravonex.app.iab;

/**
 * Told the user's purchases when an inventory query ends (a missing interface: written from its
 * caller, the store manager's purchase reset in debug builds).
 */
public interface InventoryListener {
    void onInventoryLoaded(IabResult result, PurchaseInventory inventory);
}
