package com.bravonex.app.iab.billing;

import com.bravonex.app.iab.IabResult;
import com.bravonex.app.iab.Purchase;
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
    }
}
