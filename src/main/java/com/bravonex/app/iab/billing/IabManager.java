/*
 * Runs billing for one screen on top of an IabHelper. startSetup makes a fresh client, and later
 * queries and purchases go through it until release disposes it and drops both it and the
 * listener. Results are posted to mainQueue, and each task posted for the shared listener checks
 * that listener first, so results arriving after release are dropped. startSetup must run before
 * any query or purchase finds a client; until then they return null, report an error or do
 * nothing.
 */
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
        // The setup result is handed to mainQueue, and the listener is read only there, so a
        // release in between silences it.
        helper.startSetup(result -> mainQueue.post(() -> {
            if (listener == null) {
                return;
            }
            // Both calls receive the same success flag; on success onQueryNeeded comes last, after
            // the inventory and setup callbacks.
            listener.onBillingReady(result.isSuccess());
            listener.onBillingSupported(result.isSuccess());
            if (result.isSuccess()) {
                listener.onInventoryReady();
                listener.onSetupFinished();
                listener.onQueryNeeded();
            } else {
                listener.onSetupError();
                listener.onSetupFailed();
            }
        }));
    }

    /** Blocking, off the main thread: the purchases and the listings of the given products. */
    public PurchaseInventory queryInventory(List<String> itemSkus, List<String> subsSkus) {
        // Read once into a local so that a release on another thread, which nulls helper, cannot
        // strike between the check and the call.
        IabHelper h = helper;
        // Passing true asks for listings as well: those of the owned products plus the given SKUs.
        // The result is null when startSetup never ran or release has run.
        return h == null ? null : h.queryInventory(true, itemSkus, subsSkus);
    }

    public void connect() {
        startSetup();
    }

    public void start() {
        startSetup();
    }

    public void disconnect() {
        // The listener is told before release runs, because release clears it.
        if (listener != null) {
            listener.onBillingDisconnected();
            listener.onDisconnected();
        }
        release();
    }

    /** Queries off the main thread and tells the listener on it. */
    public void queryInventory(List<String> itemSkus, List<String> subsSkus, IabCallbacks.QueryListener queryListener) {
        // Each call starts a new thread so the blocking query stays off the main thread; the
        // answer goes back through mainQueue.
        new Thread(() -> {
            PurchaseInventory inventory = queryInventory(itemSkus, subsSkus);
            mainQueue.post(() -> {
                // queryListener is not the shared listener, so it is told even after release.
                if (inventory == null) {
                    queryListener.onQueryError(0, "Billing is not set up.");
                } else {
                    queryListener.onQueryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."), inventory);
                }
            });
        }, "IabQuery").start();
    }

    /** Buys an item (a store material) of the given material type; one already bought is handed on as bought. */
    public void launchPurchase(int requestCode, int materialType, String sku) {
        // Without a client the call returns with no callback at all.
        if (helper == null) {
            return;
        }
        // This blocks on the caller's thread. A SKU already owned skips the flow and is reported
        // through onPurchaseSuccess with the existing purchase.
        PurchaseInventory bought = helper.queryInventory(false, null, null); // the purchases only, no listings
        if (bought != null && bought.hasPurchase(sku)) {
            mainQueue.post(() -> {
                if (listener != null) {
                    listener.onPurchaseSuccess(bought.getPurchase(sku), requestCode, materialType);
                }
            });
            return;
        }
        helper.launchPurchaseFlow(IabHelper.ITEM_TYPE_INAPP, sku, (result, purchase) -> mainQueue.post(() -> {
            if (listener == null) {
                return;
            }
            // On success, three callbacks run in this order, each given the purchase. On failure,
            // the listener gets the failure and then the response code for a message.
            if (result.isSuccess()) {
                listener.onPurchaseComplete(result, purchase);
                listener.onPurchaseResult(result, purchase, requestCode, materialType);
                listener.onPurchaseFinished(result, purchase, requestCode, materialType);
            } else {
                listener.onPurchaseFailed(materialType, result);
                listener.onShowMessage(result.getResponse(), result);
            }
        }));
    }

    public void launchPurchase(String sku) {
        if (helper == null) {
            return;
        }
        // Subscriptions skip the owned check, and a failure goes to the two-argument
        // onPurchaseResult with the response code.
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
        // Returning false leaves the activity result to the caller.
        return false;
    }

    public void release() {
        // The listener is cleared before disposing, so results already posted to mainQueue find no
        // listener and are dropped.
        listener = null;
        if (helper != null) {
            helper.dispose();
            // With helper null, later purchases return at once and queries yield null until
            // startSetup runs again.
            helper = null;
        }
    }

    public void dispose() {
        release();
    }
}
