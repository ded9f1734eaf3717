package com.bravonex.app.iab.billing;

import android.app.Activity;
import android.content.Intent;

import com.bravonex.app.iab.IabResult;
import com.bravonex.app.iab.PurchaseInventory;
import com.bravonex.app.iab.client.IabHelper;
import com.bravonex.app.iab.BillingClient;
import com.bravonex.baselib.common.RunnableQueue;

import java.util.List;

/**
 * Runs a screen's billing: sets the client up, queries the inventory and launches subscription
 * purchases, and hands the results to the screen's listener on the main thread.
 */
public class IabManager {
    private IabCallbacks.IabListener listener;
    private final RunnableQueue mainQueue;
    private IabHelper helper;

    public IabManager(Activity activity, IabCallbacks.IabListener listener, RunnableQueue mainQueue) {
        this.listener = listener;
        this.mainQueue = mainQueue;
    }

    public void startSetup() {
        helper = new BillingClient();
        helper.startSetup(result -> mainQueue.post(() -> {
            if (listener == null) {
                return;
            }
            if (result.isSuccess()) {
                listener.onInventoryReady();
                listener.onSetupFinished();
            } else {
                listener.onSetupError();
                listener.onSetupFailed();
            }
        }));
    }

    /** Blocking, off the main thread: the purchases and the listings of the given products. */
    public PurchaseInventory queryInventory(List<String> itemSkus, List<String> subsSkus) {
        IabHelper h = helper;
        return h == null ? null : h.queryInventory(true, itemSkus, subsSkus);
    }

    public void launchPurchase(String sku) {
        if (helper == null) {
            return;
        }
        helper.launchPurchaseFlow(IabHelper.ITEM_TYPE_SUBS, sku, (result, purchase) -> mainQueue.post(() -> {
            if (listener == null) {
                return;
            }
            if (result.isSuccess()) {
                listener.onPurchaseVerified(result, purchase);
                listener.onPurchased(result, purchase);
            } else {
                listener.onPurchaseResult(result.getResponse(), result);
            }
        }));
    }

    public void purchase(String sku) {
        launchPurchase(sku);
    }

    /** Purchase flows report through their listener, so no activity result belongs to them. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void release() {
        listener = null;
        if (helper != null) {
            helper.dispose();
            helper = null;
        }
    }

    public void dispose() {
        release();
    }
}
