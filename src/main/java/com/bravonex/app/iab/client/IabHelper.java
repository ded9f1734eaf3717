package com.bravonex.app.iab.client;

import com.android.vending.billing.PlayBillingService;
import com.bravonex.app.iab.IabException;
import com.bravonex.app.iab.IabResult;
import com.bravonex.app.iab.Purchase;
import com.bravonex.app.iab.PurchaseInventory;
import com.bravonex.app.iab.SetupListener;
import com.bravonex.app.iab.SkuDetails;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's client of Google Play's billing service: setup, the inventory of the user's purchases
 * with the products' listings, and the purchase flow.
 */
public class IabHelper {
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /** Told when a purchase flow ends: the result, and the purchase when it went through. */
    public interface PurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    private boolean setupDone;
    private boolean disposed;

    public void startSetup(SetupListener listener) {
        int response = PlayBillingService.isBillingSupported(ITEM_TYPE_SUBS);
        setupDone = response == IabResult.OK;
        listener.onIabSetupFinished(new IabResult(response,
                setupDone ? "Setup successful." : "Billing is not available."));
    }

    /**
     * Blocking: the user's purchases and, with querySkuDetails, the listings of the products owned
     * and of the given ones. Null when the client is not set up or is disposed.
     */
    public PurchaseInventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus,
                                            List<String> moreSubsSkus) {
        if (!setupDone || disposed) {
            return null;
        }
        PurchaseInventory inv = new PurchaseInventory();
        query(inv, ITEM_TYPE_INAPP, querySkuDetails, moreItemSkus);
        query(inv, ITEM_TYPE_SUBS, querySkuDetails, moreSubsSkus);
        return inv;
    }

    private void query(PurchaseInventory inv, String type, boolean details, List<String> moreSkus) {
        List<String> skus = new ArrayList<>();
        for (String[] p : PlayBillingService.getPurchases(type)) {
            try {
                Purchase purchase = new Purchase(type, p[0], p[1]);
                inv.addPurchase(purchase);
                skus.add(purchase.getSku());
            } catch (JSONException ignored) {
                // an unreadable receipt is left out
            }
        }
        if (!details) {
            return;
        }
        if (moreSkus != null) {
            skus.addAll(moreSkus);
        }
        for (String json : PlayBillingService.getSkuDetails(type, skus)) {
            try {
                inv.addSubscription(new SkuDetails(type, json));
            } catch (JSONException ignored) {
                // an unreadable listing is left out
            }
        }
    }

    /** Told the purchases that a consume call used up. */
    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /** The inventory (purchases and the owned products' listings), told to the listener at once. */
    public void queryInventory(com.bravonex.app.iab.InventoryListener listener) throws IabException {
        PurchaseInventory inventory = queryInventory(true, null, null);
        if (inventory == null) {
            throw new IabException("Billing is not set up.");
        }
        listener.onInventoryLoaded(new IabResult(IabResult.OK, "Inventory refresh successful."), inventory);
    }

    /** Uses up bought items so that they can be bought again. */
    public void consume(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) throws IabException {
        if (!setupDone || disposed) {
            throw new IabException("Billing is not set up.");
        }
        List<IabResult> results = new ArrayList<>();
        for (Purchase purchase : purchases) {
            int response = PlayBillingService.consume(purchase.getSku());
            results.add(new IabResult(response, response == IabResult.OK ? "Consumed." : "Not consumed."));
        }
        if (listener != null) {
            listener.onConsumeMultiFinished(purchases, results);
        }
    }

    public void launchPurchaseFlow(String itemType, String sku, PurchaseFinishedListener listener) {
        if (!setupDone || disposed) {
            listener.onPurchaseFinished(new IabResult(IabResult.SETUP_FAILED, "Billing is not set up."), null);
            return;
        }
        String[] receipt = new String[2];
        int response = PlayBillingService.purchase(itemType, sku, receipt);
        if (response != IabResult.OK) {
            listener.onPurchaseFinished(new IabResult(response, "Purchase of " + sku + " did not go through."), null);
            return;
        }
        try {
            listener.onPurchaseFinished(new IabResult(IabResult.OK, "Success"), new Purchase(itemType, receipt[0], receipt[1]));
        } catch (JSONException e) {
            listener.onPurchaseFinished(new IabResult(IabResult.BAD_RESPONSE, "Unreadable receipt."), null);
        }
    }

    public void dispose() {
        disposed = true;
        setupDone = false;
    }
}
