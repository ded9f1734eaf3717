/*
 * Base activity that owns a billing manager: it creates and starts the manager on create, releases
 * it on destroy, and passes activity results to it. The default billing listener shows error
 * toasts and sends each found or finished purchase to a server validation call. That reply is
 * observed on the main thread; for purchase type 1 it posts a StoreResourceInfo on the RxBus, with
 * the returned URL on success and null on failure. Subclasses can override setupBilling or
 * createBillingListener to change this wiring.
 */
package com.bravonex.app.store.ui;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import android.content.Intent;
import android.os.Bundle;

import com.bravonex.app.iab.IabResult;
import com.bravonex.app.iab.IabApi;
import com.bravonex.app.iab.billing.IabCallbacks;
import com.bravonex.app.iab.billing.IabManager;
import com.bravonex.app.iab.billing.IabToastHelper;
import com.bravonex.app.iab.Purchase;
import com.bravonex.app.iab.factory.IabApiFactory;
import com.bravonex.app.release.ParentActivity;
import com.bravonex.app.resources.PurchaseStatusLiveData;
import com.bravonex.app.store.item.StoreResourceInfo;
import com.bravonex.baselib.common.RunnableQueue;
import com.bravonex.baselib.config.CrashReporter;
import com.bravonex.baselib.event.RxBus;
import com.bravonex.baselib.sns.data.response.iab.IabValidateProductResponse;

import io.reactivex.Observer;

public abstract class GPPayActivity extends ParentActivity {

    private IabManager billingClient;

    /**
     * Kept in a field so onDestroy can clear it after the manager is released.
     */
    IabCallbacks.IabListener billingListener;

    private IabApi paymentHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setupBilling();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // After release the field is nulled, so getBillingClient returns null once the activity is
        // destroyed.
        if (billingClient != null) {
            billingClient.release();
            billingClient = null;
        }
        billingListener = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (billingClient != null) {
            // Every result goes to the billing manager, as long as it still exists.
            billingClient.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public IabManager getBillingClient() {
        return billingClient;
    }


    protected void setupBilling() {

        // The payment helper is created before the manager starts, because listener callbacks
        // reach validatePurchase, which uses it.
        paymentHelper = new IabApiFactory().create(this);

        billingListener = createBillingListener();
        billingClient = new IabManager(this, billingListener, new RunnableQueue());
        billingClient.start();
    }

    protected IabCallbacks.IabListener createBillingListener() {

        // The default listener ignores the support, disconnect, update and setup-finished
        // callbacks; only messages and found or finished purchases do anything.
        return new IabCallbacks.IabListener() {
            @Override
            public void onBillingSupported(boolean supported) {
            }

            @Override
            public void onDisconnected() {
            }

            @Override
            public void onPurchaseUpdated(IabResult result, Purchase purchase) {
            }

            @Override
            public void onSetupFinished() {
            }

            @Override
            public void onShowMessage(int msg, IabResult result) {

                IabToastHelper.showErrorToast(GPPayActivity.this, msg);
            }

            @Override
            public void onPurchaseFound(Purchase purchase, int purchaseType, int reason) {

                validatePurchase(purchaseType, reason, purchase);
            }

            @Override
            public void onPurchaseFinished(IabResult result, Purchase purchase, int purchaseType, int reason) {

                validatePurchase(purchaseType, reason, purchase);
                // Runs right after the validation request is subscribed, not after its reply, so
                // this check can happen before validation has finished.
                PurchaseStatusLiveData.getInstance().checkPurchase("buy from money or premium gp");
            }
        };
    }

    private void validatePurchase(final int type, final int reason, Purchase purchase) {

        // A null purchase is skipped without any notification.
        if (purchase != null) {
            paymentHelper
                    .validateProduct(reason, purchase.getPurchaseData(), purchase.getSignature(),
                            purchase.getProductId())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {

                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(Object o) {

                    IabValidateProductResponse response = (IabValidateProductResponse) o;
                    // getCode is a boxed value; checking for null first avoids an unboxing
                    // NullPointerException, and only code 0 counts as validated.
                    if (response.getCode() != null && response.getCode() == 0) {
                        String content = response.getData().getUrl();

                        GPPayActivity.this.notifyPurchaseResult(type, true, content);
                    } else {
                        GPPayActivity.this.notifyPurchaseResult(type, false, null);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // A failed request counts as an unvalidated purchase and is also sent to the
                    // crash reporter.
                    GPPayActivity.this.notifyPurchaseResult(type, false, null);
                    CrashReporter.reportException(e);
                }

                @Override
                public void onComplete() {
                }
            });
        }
    }

    /**
     * Only type 1 posts anything: for example, a validated type-1 purchase with URL u posts
     * StoreResourceInfo(true, u), and a failed one posts StoreResourceInfo(false, null). Other
     * types are validated but post nothing.
     */
    private void notifyPurchaseResult(int type, boolean validated, String content) {
        if (type == 1) {
            if (validated) {
                RxBus.getInstance().post(new StoreResourceInfo(true, content));
            } else {
                RxBus.getInstance().post(new StoreResourceInfo(false, null));
            }
        }
    }
}
