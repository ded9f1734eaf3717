/*
 * Presents a full-screen subscription offer with a yearly and a monthly plan, loads their prices
 * through an in-app billing helper, runs purchases and reports each step to PurchaseEvent
 * analytics. onViewCreated inflates one of three page-style layouts and starts an auto-scrolling
 * feature carousel. checkNetwork then starts billing setup once a network is seen, and setup
 * completion queries the inventory on an IO thread while the main thread fills the price labels.
 * Purchase callbacks validate the receipt, record premium state, show a success or retry dialog
 * and notify the PremiumCallback listener. Shared state includes the chosen SKUs, the last plan
 * tried, two load flags gating a one-time load-time report, and visible time summed across resume
 * and pause.
 */
package com.bravonex.app.home.release

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.ViewTreeObserver
import android.view.Window
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.firebase.messaging.FirebaseMessaging
import com.bravonex.app.R
import com.bravonex.app.common.DeviceInfo
import com.bravonex.app.iab.IabResult
import com.bravonex.app.iab.IabUtils
import com.bravonex.app.iab.PremiumService
import com.bravonex.app.iab.PurchaseInventory
import com.bravonex.app.iab.IabApi
import com.bravonex.app.iab.billing.IabCallbacks
import com.bravonex.app.iab.billing.IabManager
import com.bravonex.app.iab.billing.IabToastHelper
import com.bravonex.app.iab.factory.IabApiFactory
import com.bravonex.app.iab.model.IabPurchase
import com.bravonex.baselib.network.NetworkUtils as ConnectivityUtils
import com.bravonex.app.release.ParentActivity
import com.bravonex.app.release.PremiumDialogHelper
import com.bravonex.app.release.SubscriptionDetailsActivity
import com.bravonex.app.resources.PurchaseStatusLiveData
import com.bravonex.app.store.item.EmptyResourceInfo as PremiumPurchasedEvent
import com.bravonex.baselib.common.RunnableQueue
import com.bravonex.baselib.common.SimpleWebViewActivity
import com.bravonex.baselib.common.ToastUtils
import com.bravonex.baselib.dialogs.DialogTemplate02
import com.bravonex.baselib.dialogs.DialogTemplate08
import com.bravonex.baselib.event.RxBus as AppEventBus
import com.bravonex.baselib.event.model.SimpleEvent as PremiumDialogDismissEvent
import com.bravonex.baselib.network.NetworkUtils as NetworkHelper
import com.bravonex.baselib.prefs.AppPrefs as GlobalPrefManager
import com.bravonex.baselib.stat.event.PurchaseEvent
import com.bravonex.baselib.sns.data.response.iab.IabValidateSubscribeResponse
import com.bravonex.baselib.config.CrashReporter
import com.bravonex.baselib.config.Logger
import com.bravonex.baselib.util.PremiumConfig
import com.bravonex.baselib.config.RemoteConfigUtils
import com.bravonex.baselib.config.report.SubscribeReporter
import com.bravonex.baselib.util.isFullHd
import com.bravonex.baselib.view.IconFontTextView

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

/**
 * Acts as its own click listener, so initViews can register this instance on each button and
 * onClick then dispatches by view id. The dialog window is made full-screen in onCreate and
 * onActivityCreated.
 */
class PremiumDlgFragment : DialogFragment(), View.OnClickListener {
    /**
     * SKU ids chosen once in onCreate. mSku is the yearly one and mSkuMonthly the monthly one.
     * They are read by initIab, by the purchase methods and by every analytics report.
     */
    private var mSkuMonthly: String? = null
    private var mSku: String? = null

    /**
     * Read from the fragment arguments in onCreate and defaulting to true. When true, a completed
     * purchase also applies the premium role rules and clears the watermark preference.
     */
    private var mDisableWatermark = true

    companion object

    /**
     * Wall-clock time at onCreate, used by mapLoadResult to measure how long loading took.
     */
    private var mOpenTime: Long = 0

    /**
     * Running sum of the pixels requested by the auto-scroll ticks. mSpaceSize is the step per
     * tick, set on first layout to one sixty-fourth of the list width.
     */
    private var mScroll = 0
    private var mSpaceSize = 0
    /**
     * Holds the auto-scroll interval subscription; it is disposed in onDestroyView so the timer
     * stops together with the view.
     */
    private var mDisposable: Disposable? = null

    // 1 = monthly, 2 = yearly; used to retry the last purchase
    private var mClickSkuCount = 0
    /**
     * Read from remote config in onCreate. onSetupFinished starts a yearly purchase when it is 1
     * and a monthly one when it is 2, but only for pay types accepted by isPayStyleEligible; any
     * other value starts nothing.
     */
    private var sRate = 0
    private var mFeatureCount = 0

    /**
     * mVisibleTime accumulates the milliseconds between each onResume and the following onPause,
     * and reportDuration sends it in whole seconds. Example: resuming at 10,000 ms and pausing at
     * 25,500 ms adds 15,500, which is reported as 15.
     */
    private var mVisibleTime = 0L
    private var mResumeTime = 0L
    /**
     * Set to true at the end of the first onResume, so the offline report and the Wi-Fi settings
     * dialog appear at most once per fragment instance.
     */
    private var mIsSetCurveView = false
    /**
     * Guards mapLoadResult so that the load-time event is sent only once.
     */
    private var mIsInitReported = false
    private var mIsDiscountMode = false

    /**
     * Non-null only while a receiver exists; registerNetReceiver and unregisterNetReceiver check
     * it to avoid a double registration.
     */
    private var mReceiver: ConnectivityReceiver? = null
    private var mRootView: View? = null
    private var mNoNetworkHint: View? = null
    private var mTitleBack: IconFontTextView? = null
    private var mTitleLabel: TextView? = null
    private var mRecyclerView: RecyclerView? = null
    /**
     * Width of the first carousel child, recorded once by the auto-scroll tick.
     */
    private var mItemWidth = 0
    private var mLayoutManager: LinearLayoutManager? = null
    private var mHeaderBgImgView: ImageView? = null

    /**
     * Created in initIab and released in onDestroy. Purchases and inventory queries go through it,
     * and onActivityResult forwards activity results to it.
     */
    private var mIabHelper : IabManager? = null
    private var mListener : PremiumDialogHelper.PremiumCallback? = null
    /**
     * Set to 12 by yearly purchases and to 13 by monthly ones. onPurchaseResult uses it to report
     * a failed attempt under the matching scene.
     */
    private var mPurchaseType: Int = 0
    private var mPayType = 0
    private var mFrom: String? = null

    /**
     * Inventory query subscription, disposed in onDestroy so that a late result is not delivered
     * after the fragment is destroyed.
     */
    private var mQueryDisposable: Disposable? = null

    /**
     * Cached currency text for each plan, filled by updateCachedPrices; it stays empty until a
     * price is known.
     */
    private var yearPriceText = ""
    private var monthPriceText = ""

    /**
     * A value of -1 marks a price that has not been loaded yet; refreshTitle waits until both
     * values differ from -1.
     */
    private var yearPriceNum: Float = -1f
    private var monthPriceNum: Float = -1f
    private var monthOfferText:String? = null

    /**
     * Billing periods copied from the inventory. yearPeriod is shown on the yearly button and
     * stays -1 until loaded.
     */
    private var yearPeriod = -1
    private var monthPeriod = -1

    private var networkFlag = true

    /**
     * Created in onCreate from IabApiFactory; validateReceipt sends purchase receipts through it.
     */
    private var mIabService: IabApi?= null

    /**
     * Passed unchanged as a field of every PurchaseEvent report.
     */
    private var customTid = 99.toByte()

    /**
     * Product ids passed to queryInventory. Each call of initIab appends the monthly id and then
     * the yearly id.
     */
    private val mSkuIds = ArrayList<String>()

    /**
     * Billing callbacks handed to IabManager in initIab and set to null in onDestroy.
     */
    private var mIabCallbacks: IabCallbacks.IabListener? = object : IabCallbacks.IabListener{
        // A resultCode of 1 opens the retry dialog; any other code opens the generic error dialog
        // with the code appended. In both cases a toast is shown and the result is reported, and a
        // failed yearly or monthly attempt is also reported under its scene.
        override fun onPurchaseResult(resultCode: Int, failedInfo: IabResult?) {
            if (resultCode == 1) {
                showResultDialog(2)
            } else {
                showErrorDialog(resultCode)
            }
            IabToastHelper.showErrorToast(activity, resultCode)

            onPurchaseResultDone(resultCode)

            when {
                mPurchaseType == 12 -> reportPurchase(12, false, resultCode)
                mPurchaseType == 13 -> reportPurchase(13, false, resultCode)
            }
        }

        // Prices are queried after every successful setup. The remote-config auto-purchase follows
        // immediately, without waiting for the asynchronous query to finish.
        override fun onSetupFinished() {
            queryInventory()
            if (isPayStyleEligible()) {
                when (sRate) {
                    1 -> yearlyPurchase()
                    2 -> monthlyPurchase()
                }
            }
        }

        // The code -1015 is shown to the user in the error dialog and sent in the result report.
        override fun onSetupFailed() {
            showNoNetworkHint(View.VISIBLE, "IabHelper setup error")
            showErrorDialog(-1015)
            onPurchaseResultDone(-1015)
        }

        // Receipt validation starts asynchronously first, then the plan-specific reports are sent.
        // The purchase is then stored in PremiumService before the success flow dismisses the
        // dialog and a purchase-status recheck runs. A SKU that is neither monthly nor yearly
        // skips the plan reports but still goes through the remaining steps.
        override fun onPurchased(result: IabResult, purchase: IabPurchase) {
            validateReceipt(purchase.originalJson, purchase.signature)

            val sku = purchase.sku
            if (!TextUtils.isEmpty(sku)) {
                GlobalPrefManager.getInstance().setBecamePremiumSource(getPayType())
                if (IabUtils.isMonthlySubscription(sku)) {
                    IabUtils.setIabPremiumMonthResult(4097)
                    reportPurchase(13, true, 0)
                    if (activity != null) {
                        val value = LinkedHashMap<String, String>()
                        value["sku"] = sku
                    }
                    // The second argument is 2 for the monthly plan here and 1 for the yearly plan
                    // below.
                    SubscribeReporter.report(getPayType(), 2, DeviceInfo.getDeviceType())
                } else if (IabUtils.isYearlySubscription(sku)) {
                    IabUtils.setIabPremiumYearResult(4097)
                    reportPurchase(12, true, 0)
                    if (activity != null) {
                        val value = LinkedHashMap<String, String>()
                        value["sku"] = sku
                    }
                    SubscribeReporter.report(getPayType(), 1, DeviceInfo.getDeviceType())
                }
            }

            // Recorded before onPurchaseSuccess posts the purchased event and notifies the
            // listener.
            PremiumService.getInstance().addPurchase(purchase)
            if (mDisableWatermark) {
                IabUtils.setPremiumRoleRules()

                GlobalPrefManager.getInstance().setWatermarkUserOp(false)
            }

            onPurchaseSuccess()
            PurchaseStatusLiveData.getInstance().checkPurchase("buy new premium")
        }

        override fun onPurchaseFailed(purchase: IabPurchase, code: Int, type: Int) {

        }

        override fun onPurchaseError(result: IabResult, purchase: IabPurchase, code: Int, type: Int) {

        }

        override fun onConsumed(delivered: Boolean) {

        }

    }

    /**
     * True for pay type 27 and for 16 through 21. Such callers get the promotional SKUs in
     * onCreate and are allowed the remote-config auto-purchase.
     */
    private fun isPayStyleEligible(): Boolean {
        return mPayType == 27 ||
                mPayType == 16 || mPayType == 17 || mPayType == 18 ||
                mPayType == 19 || mPayType == 20 || mPayType == 21
    }

    /**
     * Chooses the SKU pair before any view or billing work, because initIab later copies mSku and
     * mSkuMonthly into mSkuIds. Discount mode replaces only the monthly SKU.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_NoTitleBar_Fullscreen)
        mIabService = IabApiFactory().create(context)

        if (isPayStyleEligible()) {
            mSku = PremiumConfig.getPromoYearlySku()
            mSkuMonthly = PremiumConfig.getPromoMonthlySku()
        } else {
            mSku = PremiumConfig.getYearlySku()
            mSkuMonthly = PremiumConfig.getMonthlySku()
        }
        if (mIsDiscountMode) {
            mSkuMonthly = RemoteConfigUtils.getDiscountMonthlySku()
        }
        sRate = RemoteConfigUtils.getSplashPayPop()
        networkFlag = isFullHd
        val args = arguments
        if (args != null) {
            mDisableWatermark = args.getBoolean("PremiumDlgFragment.DisableWatermarkAfterPurchase", true)
        }
        mOpenTime = System.currentTimeMillis()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.photo_gld_muimerp_tnemgarf, container, false)
        return view
    }

    /**
     * Views must exist before checkNetwork runs, because it can start billing whose callbacks
     * update the labels, the hint and the dialogs.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews(view)

        checkNetwork()

        initKeyListener()
    }

    /**
     * The receiver is registered here and removed in onPause, so connectivity changes are only
     * tracked while the fragment is resumed. When offline on the first resume, event 45 is
     * reported and the Wi-Fi dialog is shown.
     */
    override fun onResume() {
        super.onResume()

        registerNetReceiver()

        if (!ConnectivityUtils.isNetworkConnected(context) && !mIsSetCurveView) {
            PurchaseEvent.reportWithSkus(45.toByte(),
                    mPayType.toByte(), mFrom, customTid, DeviceInfo.getDeviceType(), mSku, mSkuMonthly, 1.toByte())

            showWifiSettingsDialog()
        }
        mIsSetCurveView = true
        mResumeTime = System.currentTimeMillis()
    }

    /**
     * Adds the time since the matching onResume to mVisibleTime before the receiver is removed.
     */
    override fun onPause() {
        super.onPause()
        mVisibleTime += (System.currentTimeMillis() - mResumeTime)

        unregisterNetReceiver()
    }

    /**
     * The positive button reports event 46 and opens the system Wi-Fi settings. If starting that
     * intent throws, the exception goes to CrashReporter instead of crashing the app. The negative
     * button only closes the dialog.
     */
    private fun showWifiSettingsDialog() {
        NetworkHelper.showNetworkDialogWithButtons(context,
                DialogInterface.OnClickListener { dialog, which ->
                    PurchaseEvent.reportWithSkus(46.toByte(),
                            getPayType().toByte(), getSource(), getCustomTid(), DeviceInfo.getDeviceType(), mSku, mSkuMonthly, 1.toByte())

                    val intent = Intent("android.settings.WIFI_SETTINGS")
                    try {
                        startActivity(intent)
                    } catch (e: Exception) {
                        CrashReporter.reportException(e)
                    }
                },
                CancelDismissListener.INSTANCE
        )
    }

    fun getListener(): PremiumDialogHelper.PremiumCallback? {
        return mListener
    }

    fun getPayType(): Int {
        return mPayType
    }

    fun getCustomTid() : Byte {
        return customTid
    }

    fun getSource(): String? {
        return mFrom
    }

    /**
     * Drops the view references and stops the auto-scroll timer, since the timer would otherwise
     * keep scrolling a view that is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        mNoNetworkHint = null
        mTitleBack = null
        mTitleLabel = null
        mDisposable?.dispose()
        mDisposable = null
    }

    /**
     * Releases the billing helper, cancels any pending inventory query, reports the total visible
     * time and clears the callbacks.
     */
    override fun onDestroy() {
        super.onDestroy()
        mIabHelper?.let {
            it.dispose()
            mIabHelper = null
        }

        mQueryDisposable?.run {
            dispose()
            mQueryDisposable = null
        }

        reportDuration()
        mIabCallbacks = null
    }

    /**
     * Marks the SKU-list half of loading as done, then creates a new IabManager and starts its
     * setup. Setup completion continues in mIabCallbacks.onSetupFinished.
     */
    private fun initIab() {
        mSkuMonthly?.let {
            mSkuIds.add(it)
        }
        mSku?.let {
            mSkuIds.add(it)
        }

        mapLoadResult(1)

        mIabHelper = IabManager(activity, mIabCallbacks, RunnableQueue())
        mIabHelper?.startSetup()
    }

    /**
     * requestFeature must run before super.onActivityCreated, which attaches the dialog's content.
     * After that the window gets a white background, full-screen size and the PremiumDialog
     * animations.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog?.window?.setWindowAnimations(R.style.PremiumDialog)
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Forwards each activity result to the billing helper when it exists; results that arrive
     * after onDestroy are dropped.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        mIabHelper?.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * Re-runs checkNetwork on each connectivity broadcast, which may start billing setup.
     */
    private inner class ConnectivityReceiver:BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val receivedAction = intent.action
            if ("android.net.conn.CONNECTIVITY_CHANGE" == receivedAction) {
                checkNetwork()
            }
        }
    }

    /**
     * Page style 0, 1 or 2 selects which ViewStub is inflated, and any other value throws
     * IllegalAccessException. All later lookups go through mRootView, the inflated stub.
     */
    private fun initViews(view: View) {
        when (PremiumConfig.getPageStyle()) {
            0 -> view.findViewById<ViewStub>(R.id.dialog_type_a)
            1 -> view.findViewById<ViewStub>(R.id.dialog_type_b)
            2 -> view.findViewById<ViewStub>(R.id.dialog_type_c)
            else -> throw IllegalAccessException("cta_pay value error")
        }.run {
            mRootView = inflate()
        }

        mRootView?.run {
            findViewById<View>(R.id.subscription_year_btn)?.setOnClickListener(this@PremiumDlgFragment)
            findViewById<View>(R.id.subscription_month_btn)?.setOnClickListener(this@PremiumDlgFragment)
            findViewById<View>(R.id.subscribe_detail_btn)?.setOnClickListener(this@PremiumDlgFragment)

            if (RemoteConfigUtils.isUpdateBarEnabled()) {
                findViewById<View>(R.id.update_bar)?.setVisibility(View.VISIBLE)
            } else {
                findViewById<View>(R.id.update_bar)?.setVisibility(View.GONE)
            }

            findViewById<View>(R.id.term_of_use_text)?.setOnClickListener(this@PremiumDlgFragment)
            findViewById<View>(R.id.privacy_policy_text)?.setOnClickListener(this@PremiumDlgFragment)

            // Until prices arrive, the plan labels show a blank in place of the price;
            // updatePriceText overwrites them later.
            this@PremiumDlgFragment.context?.let { ct ->
                findViewById<TextView>(R.id.subscription_year_btn_text_1)?.apply {
                    text = ct.getString(R.string.photo_7eltit_muimerp, " ")
                }
                findViewById<TextView>(R.id.subscription_year_btn_text_2)?.apply {
                    text = ct.getString(R.string.photo_1eltitbus_muimerp, " ")
                }
                findViewById<TextView>(R.id.subscription_month_btn_text_1)?.apply {
                    text = "   /" + ct.getString(R.string.photo_htnoMrep_muimerp)
                }
            }

            mTitleBack = findViewById(R.id.title_back)
            mTitleBack?.setOnClickListener { dismissDialog() }
            findViewById<IconFontTextView>(R.id.cancel)?.setOnClickListener { dismissDialog() }
            mTitleLabel = findViewById(R.id.title_label)

            mNoNetworkHint = findViewById(R.id.premium_h5_no_network_hint)

            mHeaderBgImgView = findViewById(R.id.header_image)
            // The remote banner replaces the header image only outside discount mode and only when
            // a banner URL is set.
            if (!mIsDiscountMode && mHeaderBgImgView != null && !TextUtils.isEmpty(PremiumDialogHelper.getPremiumBannerUrl())) {
                mHeaderBgImgView?.apply {
                    Glide.with(context).load(PremiumDialogHelper.getPremiumBannerUrl()).dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .fitCenter() /*or centerInside(), verify*/.into(this)
                }
            }

            // Style 2 has no feature carousel, so mRecyclerView stays null and the carousel and
            // auto-scroll setup below are skipped.
            if (PremiumConfig.getPageStyle() != 2) {
                mRecyclerView = findViewById(R.id.recycler_view)
            }

        }


        // The adapter reports an effectively endless count and wraps positions, so the horizontal
        // list can keep scrolling forward. Its items are the feature list repeated twice.
        mRecyclerView?.let { viewPager ->
            mLayoutManager = LinearLayoutManager(viewPager.context, LinearLayoutManager.HORIZONTAL, false)
            viewPager.layoutManager = mLayoutManager

            val glideRequests = activity?.run {
                Glide.with(this)
            }

            viewPager.adapter = PageAdapter(glideRequests).apply {
                val features = createFeatureItems()
                setItems(copyFeatureItems(features))
            }
        }
        mRecyclerView?.run {
            addOnItemTouchListener(TouchListener())
            addOnScrollListener(ScrollListener())

            val observer = viewTreeObserver
            // Waits for the first layout so the width is known, and the listener removes itself so
            // the timer starts only once. Example: a width of 1080 px gives a 16 px step, and 25
            // ticks per second request about 400 px per second.
            observer?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    mRecyclerView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    mSpaceSize = mRecyclerView!!.width / 64

                    // auto-scroll the feature list every 40 ms
                    mDisposable = Observable.interval(40L, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe {
                                mRecyclerView?.run {
                                    var child: View? = null
                                    // A tick does nothing until the list has at least one child.
                                    if (getChildAt(0)?.let { it }?.let { child = it } != null) {
                                        if (mItemWidth == 0) {
                                            mItemWidth = child?.width ?: 0
                                        }
                                        mScroll += mSpaceSize
                                        smoothScrollBy(mSpaceSize, 0, FastInterpolator())
                                    }
                                }
                            }
                }
            })
        }
    }

    /**
     * Builds the carousel entries and records their count in mFeatureCount.
     */
    private fun createFeatureItems(): List<FeatureItem> {
        val features = ArrayList<FeatureItem>()

        mFeatureCount = features.size
        return features
    }

    /**
     * Returns the list followed by a second copy of itself; an empty list stays empty.
     */
    private fun copyFeatureItems(list: List<FeatureItem>): List<FeatureItem> {
        val ret = ArrayList<FeatureItem>(list)
        ret.addAll(list)

        return  ret
    }

    /**
     * Back is handled on key-up only: the dialog is dismissed and the event consumed. Key-down
     * returns false.
     */
    private fun initKeyListener() {
        dialog?.setOnKeyListener(DialogInterface.OnKeyListener { _ , keyCode, event ->
            var flag = false
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                val action = event.action
                if (action == KeyEvent.ACTION_UP) {
                    dismissDialog()
                    flag = true
                }
            }
            flag
        })
    }

    /**
     * Runs the blocking query on an IO thread and delivers the result on the main thread. A null
     * helper or a null inventory becomes an error, which shows the hint and the -1014 error
     * dialog. On success, prices are cached only while the fragment is added, then the labels
     * refresh and loading is marked complete.
     */
    private fun queryInventory() {
        mQueryDisposable = Single.create(SingleOnSubscribe<PurchaseInventory> {
            val inv = if (mIabHelper != null)  mIabHelper!!.queryInventory(null, mSkuIds) else null
            if (inv != null) {
                it.onSuccess(inv)
            } else {
                // onError is skipped once the Single is disposed; otherwise RxJava would pass the
                // undeliverable error to its global error handler.
                if(!it.isDisposed) {
                    it.onError(Throwable("inv is null"))
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ inv: PurchaseInventory ->
                    if (isAdded) {
                        setLoadDisposable(inv)
                    }
                    refreshTitle()
                    mapLoadResult(0)
                }, { _: Throwable ->
                    showNoNetworkHint(View.VISIBLE, "querySkuDetailAsync error")
                    showErrorDialog(-1014)
                    onPurchaseResultDone(-1014)
                })
    }

    /**
     * Skips showing when the fragment is detached, has no fragment manager, or its activity is
     * gone or finishing. Example message: the error string followed by -1014.
     */
    private fun showErrorDialog(resultCode: Int) {
        if (isDetached) {
            return
        }

        if (fragmentManager == null) {
            return
        }
        if (activity == null || activity!!.isFinishing) {
            return
        }

        var message = resources.getString(R.string.photo_rorre_llawyap) + resultCode.toString()
        DialogTemplate08.TemplateBuilder().setDescription(message).setPositiveButton(R.string.photo_ko_esab, ErrorDismissListener.INSTANCE).show(fragmentManager!!, "PremiumDlgError")
    }

    /**
     * Turns each subscription found into a currency text and a number; for example,
     * priceAmountMicros of 29,990,000 becomes 29.99. A plan missing from the inventory keeps an
     * empty text and 0. The intro offer text is the intro currency text followed by the intro
     * amount in #.## form.
     */
    private fun setLoadDisposable(inv: PurchaseInventory?) {
        if (inv == null) {
            return
        }

        var yearPrice = 0.0
        var monthPriceText = ""
        var yearPriceText = ""
        var monthPrice = 0.0

        var monthOfferText: String? = null

        if (IabUtils.hasYearlySubscription(inv)) {
            inv.getSubscription(mSku)?.run {
                if (!TextUtils.isEmpty(price)) {
                    yearPriceText = formatPrice(price)

                    yearPrice = priceAmountMicros.toDouble() / 1000000
                    yearPeriod = period
                }
            }
        }

        if (IabUtils.hasMonthlySubscription(inv)) {
            inv.getSubscription(mSkuMonthly)?.run {
                if (!TextUtils.isEmpty(price)) {
                    monthPriceText = formatPrice(price)
                    monthPrice = priceAmountMicros.toDouble() / 1000000
                    monthPeriod = period
                    if (!TextUtils.isEmpty(introPrice)) {
                        monthOfferText = formatPrice(introPrice) + DecimalFormat("#.##").format((introPriceAmountMicros.toDouble() / 1000000).toFloat())
                    }
                }
            }
        }

        updateCachedPrices(monthPriceText, monthPrice.toFloat(), yearPriceText, yearPrice.toFloat(), monthOfferText)
    }

    /**
     * All cached values, including the offer text, are replaced only when a text or a number of
     * either plan changed. A change in the offer text alone is not stored.
     */
    private fun updateCachedPrices(monthPriceText: String, monthPriceNum: Float, yearPriceText: String, yearPriceNum: Float, monthOfferText: String?) {
        if (this.monthPriceText != monthPriceText || this.monthPriceNum != monthPriceNum || this.yearPriceText != yearPriceText || this.yearPriceNum != yearPriceNum) {
            this.monthPriceText = monthPriceText
            this.monthPriceNum = monthPriceNum
            this.yearPriceText = yearPriceText
            this.yearPriceNum = yearPriceNum
            this.monthOfferText = monthOfferText
        }
    }

    /**
     * Without a network, only a toast is shown and nothing is remembered. Otherwise the plan is
     * recorded for retry and result reporting before the purchase starts, and then event 12 is
     * reported.
     */
    private fun yearlyPurchase() {
        if (!NetworkHelper.isNetworkAvailable()) {
            val activity = activity
            if (activity != null && !activity.isFinishing) {
                ToastUtils.show(activity, getString(R.string.photo_elbaliavanu_krowten_esab))
            }
            return
        }

        mClickSkuCount = 2
        mPurchaseType = 12

        mIabHelper?.purchase(mSku)
        reportPurchaseType(12)
    }

    private fun monthlyPurchase() {
        if (!NetworkHelper.isNetworkAvailable()) {
            val activity = activity
            if (activity != null && !activity.isFinishing) {
                ToastUtils.show(activity, getString(R.string.photo_elbaliavanu_krowten_esab))
            }
            return
        }

        mClickSkuCount = 1
        mPurchaseType = 13

        mIabHelper?.purchase(mSkuMonthly)
        reportPurchaseType(13)
    }

    /**
     * Same steps as monthlyPurchase; onClick uses it in discount mode.
     */
    private fun purchaseMonthlyAlt() {
        if (!NetworkHelper.isNetworkAvailable()) {
            val activity = activity
            if (activity != null && !activity.isFinishing) {
                ToastUtils.show(activity, getString(R.string.photo_elbaliavanu_krowten_esab))
            }
            return
        }

        mClickSkuCount = 1
        mPurchaseType = 13

        mIabHelper?.purchase(mSkuMonthly)

        reportPurchaseType(13)
    }

    /**
     * Opens the subscription details screen and reports event 14.
     */
    private fun openSubscriptionDetails() {
        SubscriptionDetailsActivity.start(activity)
        reportPurchaseType(14)
    }

    /**
     * The terms and privacy links open in SimpleWebViewActivity with a localized title. Unknown
     * ids are ignored.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.close -> dismissDialog()
            R.id.subscription_month_btn -> {

                if (mIsDiscountMode) {
                    purchaseMonthlyAlt()
                } else {
                    monthlyPurchase()
                }
            }
            R.id.subscription_year_btn -> yearlyPurchase()
            R.id.subscribe_detail_btn -> openSubscriptionDetails()
            R.id.term_of_use_text -> {
                val context = context
                context?.let { SimpleWebViewActivity.start(it,
                        "https://docs.app.example/doc/terms_of_service",
                        it.getResources().getString(R.string.photo_txet_alue))
                }
            }
            R.id.privacy_policy_text -> {
                val context = context
                context?.let { SimpleWebViewActivity.start(it,
                        "https://docs.app.example/doc/privacy_policy",
                        it.getResources().getString(R.string.photo_ycilop_p))
                }
            }
            else -> {
            }
        }
    }

    /**
     * Dismisses only while the fragment is added and before its state is saved; after a state save
     * the call does nothing and the listener is not told. onCancel follows every real dismissal,
     * including the one after a purchase.
     */
    private fun dismissDialog() {
        if (fragmentManager != null && isAdded) {
            if (!fragmentManager!!.isStateSaved()) {
                dismissAllowingStateLoss()
                mListener?.onCancel()
            }
        }
    }

    /**
     * The host activity must be a ParentActivity, because the cast is unchecked. The listener
     * receives onSuccess here and then onCancel through dismissDialog.
     */
    private fun onPurchaseSuccess() {
        AppEventBus.getInstance().post(PremiumPurchasedEvent())

        mListener?.onSuccess()

        (activity as ParentActivity).hideLogo()
        showResultDialog(1)
        dismissDialog()
    }

    /**
     * Sends event 41 with the result code. The device type is included only for pay types 3, 5,
     * 34, 9, 10 and 11; other pay types send 0xFF, which is -1 as a byte.
     */
    private fun onPurchaseResultDone(resultCode: Int) {
        val payType = mPayType.toByte()
        val customTid = customTid
        val from = mFrom
        when (payType.toInt()) {
            3, 5, 34, 9, 10, 11 ->
                PurchaseEvent.reportWithSkusAndError(41.toByte(), payType, from, customTid, DeviceInfo.getDeviceType(), mSku, mSkuMonthly, resultCode, 1.toByte())
            else ->
                PurchaseEvent.reportWithSkusAndError(41.toByte(), payType, from, customTid, 0xFF.toByte(), mSku, mSkuMonthly, resultCode, 1.toByte())
        }
    }

    /**
     * Each step is a safe call, so a missing service or a null observable skips validation.
     * Results go to ValidateObserver.
     */
    private fun validateReceipt(receiptB64: String, signature: String) {
        mIabService?.run {
            validateSubscribe(receiptB64, signature)?.run {
                subscribeOn(Schedulers.io())?.run {
                    observeOn(AndroidSchedulers.mainThread())?.run {
                        subscribe(ValidateObserver())
                    }
                }
            }
        }
    }

    /**
     * Errors from receipt validation are passed to CrashReporter.
     */
    class ValidateObserver : Observer<IabValidateSubscribeResponse> {
        override fun onComplete() {

        }

        override fun onSubscribe(d: Disposable) {

        }

        override fun onNext(iabValidateSubscribeResponse: IabValidateSubscribeResponse) {
            if (iabValidateSubscribeResponse.code != null) {
                when (iabValidateSubscribeResponse.code) {
                }
            }
        }

        override fun onError(throwable: Throwable) {
            CrashReporter.reportException(throwable)
        }

    }

    /**
     * Labels are updated only once both plans have a text and a number other than -1. After a
     * query, a missing plan has 0 rather than -1, so its empty text is what holds the update back.
     */
    private fun refreshTitle() {
        if (!TextUtils.isEmpty(monthPriceText) && (monthPriceNum != -1f) && !TextUtils.isEmpty(yearPriceText) && (yearPriceNum != -1f)) {
            updatePriceText()
            mTitleBack?.setText(R.string.photo_kcab_tnofnoci)
            mTitleLabel?.setVisibility(View.VISIBLE)
        }
    }

    /**
     * Discount mode shows the yearly price, the monthly offer text, the original monthly price
     * struck through, and an end date 14 days after the stored discount start. Otherwise the
     * yearly button shows the period, the full price and the price divided by 12. Example: 29.99
     * gives 2.5, because the #.## pattern drops trailing zeros.
     */
    private fun updatePriceText() {
        val context = context
        context?.run {
            if (mIsDiscountMode) {
                val yearFormat = DecimalFormat("#.##")
                val yearNumForLook  = yearFormat.format(yearPriceNum)
                view?.findViewById<TextView?>(R.id.subscription_year_btn_text_1)?.apply {

                    text = this@run.getString(R.string.photo_raey_gnidnal_muimerp, yearPriceText + yearNumForLook) }

                view?.findViewById<TextView?>(R.id.subscription_year_btn_text_2)?.apply {
                    text =  this@run.getString(R.string.photo_launna_gnidnal_muimerp)}

                val monthFormat = DecimalFormat("#.##")
                val monthNumTx = monthFormat.format(monthPriceNum)

                view?.findViewById<TextView?>(R.id.subscription_month_btn_text_1)?.apply {
                    text = this@run.getString(R.string.photo_htnom_ecirp_muimerp, monthOfferText.toString())
                }
                view?.findViewById<TextView?>(R.id.subscription_month_btn_text_2)?.apply {
                    text = this@run.getString(R.string.photo_ATC_sid_gnidnal_muimerp)
                }
                view?.findViewById<TextView?>(R.id.discount_note)?.apply {
                    text = this@run.getString(R.string.photo_neht_gnidnal_muimerp, monthPriceText + monthNumTx) }
                view?.findViewById<ImageView?>(R.id.discount_mark)?.apply {
                    visibility = View.VISIBLE
                }

                val prefs = GlobalPrefManager.getInstance()
                // 3,600,000 ms times 24 times 14 is 1,209,600,000 ms, which is fourteen days,
                // computed in Long.
                val timeInMills = prefs.getDiscountStartTime() + 3600_000L * 24 * 14
                val sdf = SimpleDateFormat("MM/dd")
                view?.findViewById<TextView?>(R.id.header_image_text)?.apply {
                    text = this@run.getString(R.string.photo_sdne_gnidnal_muimerp, sdf.format(timeInMills))
                }

                view?.findViewById<TextView?>(R.id.subscription_month_btn_text_1_1)?.run {
                    setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG) //中划线
                    text = monthPriceText + monthNumTx
                }
            } else {
                val monthFormat2 = DecimalFormat("#.##")
                //get average month price
                val yearAvgPrice = yearPriceNum / 12
                val averagePrice = monthFormat2.format(yearAvgPrice)

                view?.findViewById<TextView?>(R.id.subscription_year_btn_text_1)?.apply {
                    text = this@run.getString(R.string.photo_7eltit_muimerp, yearPeriod.toString())
                }

                val yearFormat2 = DecimalFormat("#.##")

                val yearNumFor = yearFormat2.format(yearPriceNum)
                view?.findViewById<TextView?>(R.id.subscription_year_btn_text_2)?.apply {
                    text = this@run.getString(R.string.photo_1eltitbus_muimerp, yearPriceText + yearNumFor)
                }
                view?.findViewById<TextView?>(R.id.subscription_year_btn_text_3)?.apply {
                    text =  this@run.getString(R.string.photo_htnom_ecirp_muimerp, yearPriceText + averagePrice)
                }

                val monthFormat = DecimalFormat("#.##")
                val monthNumTx = monthFormat.format(monthPriceNum)

                view?.findViewById<TextView?>(R.id.subscription_month_btn_text_1)?.apply {
                    text = this@run.getString(R.string.photo_htnom_ecirp_muimerp, monthPriceText + monthNumTx)
                }
            }
        }
    }

    /**
     * Type 1 is the success dialog and type 2 the retry dialog; other values are logged and
     * ignored. After a monthly attempt in discount mode, type 2 returns early with neither the
     * dialog nor event 61.
     */
    private fun showResultDialog(dialog: Int) {
        val res = when (dialog) {
            1 -> Triple(R.string.photo_eltit_sseccus_noitpircsbus, R.string.photo_noitpircsed_muimerp,
                R.string.photo_titog_atc_ss)
            2 -> {
                if (mClickSkuCount == 1 && mIsDiscountMode) {
                    return
                }
               Triple(R.string.photo_eltit_liaf_noitpircsbus, R.string.photo_tnetnoc_liaf_noitpircsbus,
                       R.string.photo_lairteerf_hsalps)
            }
            else -> {
                Logger.debug("popupPremiumPromotion get unknown type = $dialog")
                return
            }
        }

        // In the retry dialog, the button reports event 62 and repeats the last plan recorded in
        // mClickSkuCount; when that value is 0, nothing is bought. In the success dialog, both the
        // button and a cancel notify onDismiss.
        val onRetryListener = DialogInterface.OnClickListener { _, _ ->
            if (dialog == 1) {
                mListener?.onDismiss()
            }
            if (dialog == 2) {
                PurchaseEvent.reportWithSkus(62.toByte(),
                        getPayType().toByte(), getSource(), getCustomTid(), DeviceInfo.getDeviceType(), mSku, mSkuMonthly, 1.toByte())
                when (mClickSkuCount) {
                    1 -> monthlyPurchase()
                    2 -> yearlyPurchase()
                }
            }
        }

        val cancelListener = DialogInterface.OnCancelListener {
            if (dialog == 1) {
                mListener?.onDismiss()
            }

            if (dialog == 2) {
                PurchaseEvent.reportWithSkus(63.toByte(),
                        getPayType().toByte(), getSource(), getCustomTid(), DeviceInfo.getDeviceType(), mSku, mSkuMonthly, 1.toByte())
            }
        }

        val tag = when (dialog) {
            1 -> "PremiumDlgFragment_SubscribeSuccess"
            else -> "PremiumDlgFragment_SubscribeFailure"
        }

        // The dialog is shown only while a fragment manager exists; event 61 below is sent either
        // way.
        val ctaAction = DialogTemplate02.Builder()
        fragmentManager?.let { fgm ->
            ctaAction.setTitleRes(res.first)
                    .setContentRes(res.second)
                    .setImageRes(0)
                    .setCtaButton(res.third, onRetryListener)
                    .setCtaBackgroundRes(R.drawable.photo_pd2r_gb_atc_tneidarg_muimerp)
                    .setOnCancelListener(cancelListener)
                    .show(fgm, tag)
        }

        if (dialog == 2) {
            // Analytics for failure
            PurchaseEvent.reportWithSkus(61.toByte(),
                    mPayType.toByte(), mFrom, customTid, DeviceInfo.getDeviceType(), mSku, mSkuMonthly, 1.toByte())
        }
    }


    /**
     * Keeps only the currency marks by removing the numeric part. The pattern deletes every
     * character except digits, '|', space, dot and comma, so "$29.99" yields "29.99", and removing
     * that from the original leaves "$". For "US$ 4.99" the numeric part is " 4.99", leaving
     * "US$".
     */
    private fun formatPrice(priceStr: String): String {
        if (!TextUtils.isEmpty(priceStr)) {
            val text = Pattern.compile("[^0-9| \\.\\,]").matcher(priceStr).replaceAll("").toString()
            return priceStr.replace(text, "")
        }
        return ""
    }

    /**
     * Ids 12, 13, 14, 51 and 52 pass through unchanged, and any other id becomes 0. The
     * device-type rule is the same as in onPurchaseResultDone.
     */
    private fun reportPurchaseType(tid: Int) {
        val payType = mPayType.toByte()
        val purchaseType = when(tid) {
            51 -> 51
            52 -> 52
            12 -> 12
            13 -> 13
            14 -> 14
            else -> 0
        }.toByte()
        val customTid :Byte = customTid
        val from = mFrom
        when (payType.toInt()) {
            3, 5, 34, 9, 10, 11 ->
                PurchaseEvent.reportWithSkus(purchaseType, payType, from, customTid, DeviceInfo.getDeviceType(), mSku, mSkuMonthly, 1.toByte())
            else ->
                PurchaseEvent.reportWithSkus(purchaseType, payType, from, customTid, 0xFF.toByte(), mSku, mSkuMonthly, 1.toByte())
        }
    }

    /**
     * Maps plan and outcome to a scene: yearly success is 21 and yearly failure 22; monthly
     * success is 23, or 29 in discount mode; monthly failure is 24, or 30 in discount mode;
     * anything else is 0. Any success also subscribes to a messaging topic. Example:
     * reportPurchase(13, false, 7) outside discount mode sends scene 24 with result 7.
     */
    private fun reportPurchase(scene: Int, success: Boolean, result: Int) {
        val payType = mPayType.toByte()
        val customTid = customTid
        val from = mFrom
        val purchaseScene = when {
            scene == 12 && success -> {
                FirebaseMessaging.getInstance().subscribeToTopic("android_has_trial")
                21
            }
            scene == 12 && !success -> 22
            scene == 13 && success -> {
                val sceneId = if (mIsDiscountMode) 29 else 23
                FirebaseMessaging.getInstance().subscribeToTopic("android_has_trial")
                sceneId
            }
            scene == 13 && !success -> {
                if (mIsDiscountMode) 30 else 24
            }
            else -> 0
        }.toByte()

        when (payType.toInt()) {
            3, 5, 34, 9, 10, 11 ->
                PurchaseEvent.reportWithSkusAndError(purchaseScene, payType, from, customTid, DeviceInfo.getDeviceType(), mSku, mSkuMonthly, result, 1.toByte())
            else ->
                PurchaseEvent.reportWithSkusAndError(purchaseScene, payType, from, customTid, 0xFF.toByte(), mSku, mSkuMonthly, result, 1.toByte())
        }
    }

    /**
     * Serves the feature list as an endless carousel; the page style chooses the item layout, with
     * the same range check as initViews.
     */
    class PageAdapter(
        private var glideRequests: RequestManager?
    ) : RecyclerView.Adapter<PageViewHolder>() {
        private var mData: List<FeatureItem>? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
            val view =
                when (PremiumConfig.getPageStyle()) {
                    0 -> LayoutInflater.from(parent.context).inflate(R.layout.photo_meti_erutaef_nalp_muimerp, parent, false)
                    1 -> LayoutInflater.from(parent.context).inflate(R.layout.photo_b_meti_erutaef_nalp_muimerp, parent, false)
                    2 -> LayoutInflater.from(parent.context).inflate(R.layout.photo_meti_erutaef_nalp_muimerp, parent, false)
                    else -> throw java.lang.IllegalArgumentException("CloudConfigsKt.pay_cta value not in range")
                }

            return PageViewHolder (view, glideRequests)
        }

        /**
         * Returns Integer.MAX_VALUE once a list is set, even an empty one, so scrolling
         * effectively never reaches the end. Returns 0 before setItems.
         */
        override fun getItemCount(): Int {
            return if (mData != null) Integer.MAX_VALUE else 0
        }

        /**
         * The position wraps by list size: with 6 items, position 13 binds item 1. An empty list
         * leaves the holder unbound.
         */
        override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
            val size = if (mData != null) mData!!.size else 0
            val data = if (size > 0) mData else null
            if (data != null) {
                holder.bindFeature (data[position % data.size], position)
            }
        }


        fun setItems(data: List<FeatureItem>?) {
            mData = data
        }
    }

    class PageViewHolder(
        v: View,
        private var glideRequests: RequestManager?
    ) : RecyclerView.ViewHolder(v) {

        /**
         * Loads the image through the shared RequestManager, with a color as the error fallback.
         * If there was no activity when the adapter was built, the request manager is null and no
         * image loads. The adapter position is stored as the view tag.
         */
        fun bindFeature(item: FeatureItem, position: Int) {
            val imageView = itemView?.findViewById<ImageView?>(R.id.image_view)
            if (imageView != null) {
                val requests = glideRequests
                if (requests != null) {
                    requests.load(item.featureImage)?.dontAnimate()
                            ?.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            ?.fitCenter() /*or centerInside(), verify*/
                            ?.error(R.color.photo_003_yerg_gp)
                            ?.into(imageView)
                }

            }


            val title = itemView?.findViewById<TextView>(R.id.title)
            title?.apply {
                text = item.getTitle()
            }

            itemView.setTag(position)
        }

    }

    /**
     * Changes only the hint's visibility. After onDestroyView the hint is null, so the call does
     * nothing.
     */
    private fun showNoNetworkHint(visibility: Int, errorText: String) {
        mNoNetworkHint?.setVisibility(visibility)
    }

    /**
     * mInitLoaded is set by a successful inventory query (code 0), and mSubsLoaded is set by
     * initIab (any other code).
     */
    private var mInitLoaded = false
    private var mSubsLoaded = false

    /**
     * Once both flags are set, event 41 is sent with the whole seconds since onCreate. Example:
     * opened at 1,000 ms and finished at 4,500 ms gives 3,500 ms, which becomes 3.
     */
    private fun mapLoadResult(resultCode: Int) {
        if(resultCode == 0) {
            mInitLoaded = true
        } else {
            mSubsLoaded = true
        }

        if (mSubsLoaded && mInitLoaded && !mIsInitReported) {
            val timeCost = (System.currentTimeMillis() - mOpenTime).toInt() / 1000
            PurchaseEvent.reportWithStayTime(41.toByte(),
                    mPayType.toByte(), mFrom, customTid, DeviceInfo.getDeviceType(), timeCost, mSku, mSkuMonthly, 1.toByte())
            mIsInitReported = true
        }
    }

    /**
     * Called from onDestroy; sends event 42 with the accumulated visible time in whole seconds.
     */
    private fun reportDuration() {
        PurchaseEvent.reportWithStayTime(42.toByte(),
                mPayType.toByte(), mFrom, customTid, DeviceInfo.getDeviceType(), (mVisibleTime/1000).toInt(), mSku, mSkuMonthly, 1.toByte())
    }

    /**
     * Returns false from interception, so the list handles touches as usual while the auto-scroll
     * keeps running.
     */
    class TouchListener : RecyclerView.OnItemTouchListener {

        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            return false
        }

        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {

        }

        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {

        }
    }


    /**
     * Every dismissal through this method, including the one in dismissDialog, posts a dismiss
     * event to the app bus.
     */
    override fun dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss()
        AppEventBus.getInstance().post(PremiumDialogDismissEvent())
    }

    /**
     * Equality and hashing cover both the title and the image resource, as for any data class.
     */
    data class FeatureItem(private val title: String?, private val imageRes: Int) {
        fun getTitle(): String? {
            return title
        }

        val
        featureImage: Int
            get() = imageRes
    }

    class ScrollListener : RecyclerView.OnScrollListener() {

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        }
    }

    /**
     * Doubles the linear progress: 0.25 maps to 0.5 and 0.5 maps to 1.0. Inputs past 0.5 give
     * values above 1.
     */
    class FastInterpolator : LinearInterpolator() {

        override fun getInterpolation(input: Float): Float {
            return input * 2f
        }
    }

    /**
     * Holds no state, so one shared instance serves every error dialog; its button only closes the
     * dialog.
     */
    private class ErrorDismissListener : DialogInterface.OnClickListener {
        companion object {
            val INSTANCE = ErrorDismissListener()
        }

        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Shared negative-button handler for the Wi-Fi dialog; it only closes the dialog.
     */
    private class CancelDismissListener : DialogInterface.OnClickListener {
        companion object {
            val INSTANCE = CancelDismissListener()
        }

        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Registers through the activity, and is skipped while a receiver already exists.
     */
    private fun registerNetReceiver() {
        if (mReceiver == null) {  //动态注册广播接收器
            mReceiver = ConnectivityReceiver()
            val intentFilter = IntentFilter()
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            activity?.run { registerReceiver(mReceiver, intentFilter) }
        }
    }

    /**
     * The field is cleared only after unregistering, so a later onResume registers a fresh
     * receiver.
     */
    private fun unregisterNetReceiver() {
        if (mReceiver != null) {
            activity?.let { act ->
                act.unregisterReceiver(mReceiver)
                mReceiver = null
            }
        }
    }

    /**
     * Starts as false, so the first check that finds a network starts billing. If there is no
     * network when the dialog opens, billing waits for a connectivity broadcast.
     */
    private var networkFlag0924 = false    // 当前网络是否连通

    /**
     * initIab runs on each change of the flag in either direction, so a loss of connection also
     * runs it.
     */
    private fun checkNetwork() {
        val isNetConnected = NetworkHelper.isNetworkAvailable()
        if (networkFlag0924 != isNetConnected) {
            networkFlag0924 = isNetConnected
            initIab()
        }
    }

}
