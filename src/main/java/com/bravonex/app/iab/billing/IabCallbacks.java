package com.bravonex.app.iab.billing;

import com.bravonex.app.iab.IabResult;
import com.bravonex.app.iab.Purchase;
import com.bravonex.app.iab.PurchaseInventory;
import com.bravonex.app.iab.model.IabPurchase;

/** Callbacks of IabManager, delivered on the main thread. */
public final class IabCallbacks {
    private IabCallbacks() {
    }

    /**
     * The screens name these events differently; IabManager calls each name of an event, and a
     * screen overrides the names it uses.
     */
    public interface IabListener {
        /** Setup succeeded; the inventory can be queried. */
        default void onInventoryReady() {
        }

        default void onSetupFinished() {
        }

        default void onSetupError() {
        }

        default void onSetupFailed() {
        }

        /** A purchase went through. */
        default void onPurchaseVerified(IabResult result, Purchase purchase) {
        }

        default void onPurchased(IabResult result, IabPurchase purchase) {
        }

        /** A purchase did not go through: the billing service's response code and the result. */
        default void onPurchaseResult(int resultCode, IabResult result) {
        }

        default void onPurchaseUpdated(IabResult result, Purchase purchase, int autoRenewingState, int type) {
        }

        default void onPurchaseProgress(Purchase purchase, int state, int expirationDate) {
        }

        default void onSubscriptionChanged(boolean bSubs) {
        }

        default void onPurchaseFailed(IabPurchase purchase, int code, int type) {
        }

        default void onPurchaseError(IabResult result, IabPurchase purchase, int code, int type) {
        }

        default void onConsumed(boolean delivered) {
        }

        /** The store's detail dialogs' names: setup ended (with its outcome). */
        default void onBillingReady(boolean isSuccess) {
        }

        default void onBillingDisconnected() {
        }

        /** Setup succeeded: the dialog may query its product. */
        default void onQueryNeeded() {
        }

        default void onPurchaseComplete(IabResult result, Purchase purchase) {
        }

        /** An item purchase went through: its request code and material type. */
        default void onPurchaseResult(IabResult result, Purchase purchase, int requestCode, int purchaseType) {
        }

        default void onPurchaseSuccess(Purchase purchase, int requestCode, int materialType) {
        }

        /** An item purchase did not go through. */
        default void onPurchaseFailed(int purchaseType, IabResult result) {
        }

        /** The store's pay screens' names: whether billing answers on this device. */
        default void onBillingSupported(boolean supported) {
        }

        default void onDisconnected() {
        }

        default void onPurchaseUpdated(IabResult result, Purchase purchase) {
        }

        /** A message for the user: the billing service's response code of a failed purchase. */
        default void onShowMessage(int msg, IabResult result) {
        }

        default void onPurchaseFound(Purchase purchase, int purchaseType, int reason) {
        }

        /** An item purchase went through: the kind of purchase (its request code) and the material type. */
        default void onPurchaseFinished(IabResult result, Purchase purchase, int purchaseType, int reason) {
        }
    }

    /** Told the result of an inventory query run off the main thread. */
    public interface QueryListener {
        void onQueryFinished(IabResult result, PurchaseInventory inventory);

        void onQueryError(int retryCount, String errorMessage);
    }
}
