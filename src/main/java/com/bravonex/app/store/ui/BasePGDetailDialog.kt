/*
 * Runs the purchase flow for a resource detail dialog. It connects a billing manager when created
 * and reacts to that manager's callbacks. A store purchase and a premium membership both end in
 * validatePurchase, whose server answer stores the archive URL, refreshes status and starts the
 * download. When the manager asks for a query, queryProduct loads the inventory for the resource's
 * product id, syncs it into PremiumService, sets price and lock state, then picks the unpaid or
 * paid status. The manager exists only between onCreate and onDestroy, and most callbacks return
 * early once the dialog is invalid.
 */
package com.bravonex.app.store.ui

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import com.bravonex.app.iab.IabResult
import com.bravonex.app.iab.PremiumService
import com.bravonex.app.iab.PurchaseInventory
import com.bravonex.app.iab.billing.IabCallbacks
import com.bravonex.app.iab.billing.IabManager
import com.bravonex.app.iab.billing.IabToastHelper
import com.bravonex.app.iab.factory.IabApiFactory
import com.bravonex.app.iab.Purchase
import com.bravonex.app.iab.SkuDetails
import com.bravonex.app.iab.IabApi
import com.bravonex.app.release.PremiumDialogHelper
import com.bravonex.app.resources.MaterialInfo
import com.bravonex.app.resources.PurchaseStatusLiveData
import com.bravonex.app.resources.ResourceUtils
import com.bravonex.baselib.common.RunnableQueue
import com.bravonex.baselib.config.CrashReporter
import com.bravonex.baselib.resources.BaseResourcesInfo
import com.bravonex.baselib.resources.ResourceStateUtils
import com.bravonex.baselib.sns.data.response.iab.IabValidateProductResponse
import com.bravonex.baselib.stat.event.PurchaseEvent
import com.bravonex.baselib.stat.source.ResourceSourceUtils
import com.bravonex.baselib.config.analytics.DownloadAnalytics
import com.bravonex.util.holder.InstanceHolder
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import java.util.ArrayList

/**
 * Subclasses supply the product id; the dialog serves as its own action listener and coroutine
 * scope.
 */
abstract class BasePGDetailDialog<T : BaseResourcesInfo> : BaseDetailDialog<T>(),
    BaseDetailDialog.ActionListener,
    CoroutineScope {

    private var needsRefresh = false
    private var adHolder:InstanceHolder? = null

    private var iabManager: IabManager? = null

    /**
     * A SupervisorJob keeps one failing child coroutine from cancelling the others in this scope.
     */
    private val job:Job = SupervisorJob()

    /**
     * Main.immediate runs coroutines at once when already on the main thread instead of posting
     * them.
     */
    private val scopeContext: CoroutineContext = Dispatchers.Main.immediate + job

    fun setHolder(holder:InstanceHolder?){
        adHolder = holder
    }

    init {
        // Registers this dialog so the base dialog's actions, such as onAction, arrive here.
        setActionListener(this)
    }

    // payment api
    private val iabApiLazy: IabApi by lazy {
        // Built on first use, so context is read at the first validation and not at construction.
        val factory = IabApiFactory()
        factory.create(context)
    }

    private fun getIabApi(): IabApi {
        return iabApiLazy
    }

    protected abstract fun getProductId(): String

    override val coroutineContext: CoroutineContext
        get() = scopeContext

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // iabCallbacks is a property initialized at construction, so it is already set here;
        // connect() starts the billing connection that feeds those callbacks.
        iabManager = IabManager(activity, iabCallbacks, RunnableQueue()).apply { connect() }
    }

    override fun onStart() {
        super.onStart()
        // A pending refresh first resets to the free status, then refreshStatus recomputes it.
        if (needsRefresh) {
            setFreeStatus()
            refreshStatus()
        }
    }

    private var iabCallbacks: IabCallbacks.IabListener = object : IabCallbacks.IabListener {
        override fun onBillingReady(isSuccess: Boolean) {

        }

        override fun onBillingDisconnected() {
        }

        override fun onPurchaseComplete(result: IabResult, purchase: Purchase) {

        }

        // Reports the download analytics event first. A resource with archieveState 3 is handed
        // back directly with code 0, any other is validated with the server, and a null resource
        // ends with code 10.
        override fun onPurchaseResult(
            result: IabResult,
            purchase: Purchase,
            requestCode: Int,
            purchaseType: Int
        ) {
            if (isInvalid) {
                return
            }

            DownloadAnalytics.report(
                source,
                resourceType,
                ResourceSourceUtils.SourceResolver.resolveSource(resourceInfo)
            )

            if (resourceInfo != null) {
                if (resourceInfo!!.archieveState == 3) {
                    resultCallback?.onResult(resourceInfo, "", 0)
                } else {
                    validatePurchase(
                        purchaseType, purchase
                    )
                }

                // Runs after either branch, so the shared purchase status is rechecked whenever a
                // resource exists.
                PurchaseStatusLiveData.getInstance().checkPurchase("buy from money or premium dialog.")
            } else {
                resultCallback?.onResult(null, "", 10)
            }
        }

        override fun onQueryNeeded() {
            if (resourceInfo != null) {
                if (isInvalid) {
                    return
                }

                // Only an available, locked, product-type resource is queried; a null product id
                // becomes an empty string, which queryProduct then ignores.
                if (!ResourceStateUtils.isUnavailable(resourceInfo!!)
                    && ResourceStateUtils.isLocked(resourceInfo!!)
                    && ResourceStateUtils.isProductType(resourceInfo!!)
                ) {
                    queryProduct(
                        if (resourceInfo!!.product_id == null) "" else resourceInfo!!.product_id
                    )
                }
            }
        }

        override fun onPurchaseFailed(purchaseType: Int, result: IabResult?) {
            // Re-enables the purchase button that onDownload disabled, so the user can try again.
            IabToastHelper.showErrorToast(activity, purchaseType)
            if (purchaseView != null) {
                purchaseView!!.isClickable = true
            }
        }

        // Same branching as onPurchaseResult, without the analytics report or the status recheck.
        override fun onPurchaseSuccess(purchase: Purchase, requestCode: Int, autoRestore: Int) {
            if (isInvalid) {
                return
            }

            if (resourceInfo != null) {
                if (resourceInfo!!.archieveState == 3) {
                    resultCallback?.onResult(resourceInfo, "", 0)
                } else {
                    validatePurchase(
                        autoRestore, purchase
                    )
                }
            } else {
                resultCallback?.onResult(null, "", 10)
            }
        }
    }

    /**
     * Does nothing once the dialog is invalid; otherwise opens the premium dialog for the chosen
     * pay type.
     */
    override fun onAction(payType: Byte) {
        if (isInvalid) {
            return
        }
        showPayDialog(payType)
    }

    /**
     * Needs an attached activity: without one, neither the premium dialog nor the PurchaseEvent
     * report happens. Only onSuccess acts, refreshing status unless the dialog has become invalid
     * meanwhile.
     */
    fun showPayDialog(payType: Byte) {
        val activity = getActivity()
        if (activity != null) {
            PremiumDialogHelper.instance.showPremiumDialog(
                payType,
                resourceType.toByte(),
                resourceInfo?.id ?: "",
                object : PremiumDialogHelper.PremiumDialogListener {
                    override fun onSuccess() {
                        if (isInvalid) {
                            return
                        }

                        refreshStatus()
                    }

                    override fun onCancel() {
                    }

                    override fun onDismiss() {
                    }

                },
                false,
                activity.supportFragmentManager
            )


            PurchaseEvent.report(
                11.toByte(),
                payType,
                resourceInfo?.id ?: "",
                resourceType.toByte()
            )
        }
    }

    /**
     * Returns at once after onDestroy has cleared the manager.
     */
    override fun onDownload() {
        if (iabManager == null) {
            return
        }

        if (purchaseView != null) {
            // Disables the purchase button to block repeat taps while a purchase or validation is
            // under way.
            purchaseView!!.isClickable = false
        }

        //如果是付费会员且自动开启，那么使用会员模式替换当前模式
        if (PremiumService.getIns().premiumPayInfo.hasPayInfo()
            && PremiumService.getIns().premiumPayInfo.isPremiumEnabled()
        ) {
            // resourceInfo must be a MaterialInfo here; any other type throws on the cast, and a
            // null resource uses 0.
            val materialType =
                if (resourceInfo == null) 0 else (resourceInfo as MaterialInfo).getMaterialType()
            // Premium members with membership enabled skip the store flow and validate their
            // stored premium purchase instead.
            validatePurchase(materialType, PremiumService.getIns().premiumPurchase)
            return
        }

        if (iabManager != null) {
            iabManager!!.launchPurchase(
                1,
                ResourceUtils.getMaterialType(resourceInfo as MaterialInfo?),
                resourceInfo?.product_id
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes each activity result on to the billing manager while it exists.
        if (iabManager != null) {
            iabManager!!.handleActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onGetClicked() {
        // A subclass with no product id leaves the status unchanged.
        if (TextUtils.isEmpty(getProductId())) {
            return
        }

        setStatus(BaseDetailDialog.DetailStatus.STATUS_FREE)
    }

    protected open fun setFreeStatus() {
        setStatus(BaseDetailDialog.DetailStatus.STATUS_FREE)
    }

    /**
     * Sends purchase data, signature and product id to the server on an IO thread and handles the
     * answer on the main thread. A null purchase sends null data and signature, and a missing
     * product id sends an empty string. Only code 0 counts as success; any other code or an error
     * re-enables the purchase button, and errors also go to the crash reporter.
     */
    private fun validatePurchase(
        materialType: Int,
        purchase: Purchase?
    ) {
        getIabApi().validateProduct(
            materialType,
            purchase?.purchaseData,
            purchase?.signature,
            resourceInfo?.product_id ?: ""
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<IabValidateProductResponse> {

                override fun onComplete() {}
                override fun onSubscribe(d: Disposable) {}

                override fun onNext(iabValidateProductResponse: IabValidateProductResponse) {
                    if (iabValidateProductResponse.code != null && iabValidateProductResponse.code == 0) {
                        val productUrl = iabValidateProductResponse.data.url
                        // The URL is stored before the isInvalid check, so the resource keeps it
                        // even when the dialog is no longer valid.
                        if (resourceInfo != null) {
                            resourceInfo?.archivesUrl = productUrl
                        }

                        if (isInvalid) {
                            return
                        }

                        // Status is refreshed before the download starts, so the dialog shows the
                        // paid state first.
                        refreshStatus()
                        downloadResource()
                    } else {
                        if (purchaseView != null) {
                            purchaseView?.isClickable = true
                        }
                    }
                }

                override fun onError(throwable: Throwable) {
                    if (purchaseView != null) {
                        purchaseView?.isClickable = true
                    }
                    CrashReporter.reportException(throwable)
                }

            })

        if (purchaseView != null) {
            purchaseView?.isClickable = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Disconnects and drops the manager, so onDownload and onActivityResult do nothing
        // afterwards.
        iabManager?.disconnect()
        iabManager = null
    }

    private fun queryProduct(productId: String?) {
        // Null or empty ids are never queried.
        if (TextUtils.isEmpty(productId)) {
            return
        }
        val productIds: MutableList<String?> = ArrayList()
        productIds.add(productId)

        iabManager?.queryInventory(productIds, null, object : IabCallbacks.QueryListener {
            override fun onQueryFinished(iabResult: IabResult, purchaseInventory: PurchaseInventory?) {
                // Stops without changes when there is no inventory or resource, when the resource
                // is no longer a product type, or when the dialog is invalid.
                if (purchaseInventory == null || resourceInfo == null) {
                    return
                }

                if (!ResourceStateUtils.isProductType(resourceInfo!!)) {
                    return
                }

                if (isInvalid) {
                    return
                }

                //同步吧
                PremiumService.getIns().updateInventory(purchaseInventory)

                val sku: SkuDetails?
                val productId = resourceInfo!!.product_id
                // The price is read only for a subscription SKU and only when it is non-empty, so
                // an empty price keeps the old localPrice.
                if (purchaseInventory.hasSubscription(productId)) {
                    sku = purchaseInventory.getSubscription(productId)
                    // 本地可取到价格
                    if (sku != null && !TextUtils.isEmpty(sku.price)) {
                        resourceInfo!!.localPrice = sku.price
                    }
                }

                // Lock state: a purchase with purchaseState 0 sets 5. In every other case, with or
                // without a purchase, enabled premium sets 9. With neither, the lock state is left
                // as it was.
                val purchase: Purchase? = purchaseInventory.getPurchase(productId)
                if (purchase != null) {
                    if (purchase.purchaseState == 0) {
                        resourceInfo!!.setLockState(5)
                    } else if (PremiumService.getIns().premiumPayInfo.isPremiumEnabled) {
                        resourceInfo!!.setLockState(9)
                    }

                } else if (PremiumService.getIns().premiumPayInfo.isPremiumEnabled) {
                    resourceInfo!!.setLockState(9)
                }

                // The final status follows the lock state left by the steps above.
                setStatus(if (ResourceStateUtils.isLocked(resourceInfo!!)) {
                    BaseDetailDialog.DetailStatus.STATUS_UNPAY
                } else {
                    BaseDetailDialog.DetailStatus.STATUS_PAYED
                })
            }

            // Query errors leave the status unchanged.
            override fun onQueryError(retryCount: Int, errorMessage: String?) {
            }
        })
    }
}
