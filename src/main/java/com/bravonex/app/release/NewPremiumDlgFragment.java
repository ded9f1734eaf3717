/*
 * Shows a full-screen dialog whose body is a WebView premium page, and wires that page to in-app
 * subscription billing. onCreate reads the page URLs and SKU ids; onCreateView then builds the
 * views, registers the SKUs with IabManager and starts setup, so that order matters. When the
 * inventory is ready, SKU prices are queried on an IO thread and stored in fields. The page reads
 * those fields through the "pgClient" JavaScript bridge and calls back to start an annual or
 * monthly purchase. A verified purchase validates the receipt, updates premium state and shows a
 * success dialog, then either loads a secondary page or dismisses. PremiumPageTracker and a
 * connectivity receiver track which page is loaded and reload it when the network comes back.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.bravonex.app.R;
import com.bravonex.app.common.DeviceInfo;
import com.bravonex.app.config.ConfigReader;
import com.bravonex.app.iab.IabResult;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.iab.PremiumService;
import com.bravonex.app.iab.PurchaseInventory;
import com.bravonex.app.iab.IabApi;
import com.bravonex.app.iab.billing.IabCallbacks;
import com.bravonex.app.iab.billing.IabManager;
import com.bravonex.app.iab.billing.IabResultReporter;
import com.bravonex.app.iab.factory.IabApiFactory;
import com.bravonex.app.iab.Purchase;
import com.bravonex.app.iab.SkuDetails;
import com.bravonex.app.resources.PurchaseStatusLiveData;
import com.bravonex.app.store.item.EmptyResourceInfo;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.RunnableQueue;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.common.ToastUtils;
import com.bravonex.baselib.config.CrashReporter;
import com.bravonex.baselib.config.Logger;
import com.bravonex.baselib.config.RemoteConfigUtils;
import com.bravonex.baselib.config.report.SubscribeReporter;
import com.bravonex.baselib.dialogs.DialogTemplate02;
import com.bravonex.baselib.dialogs.DialogTemplate08;
import com.bravonex.baselib.event.RxBus;
import com.bravonex.baselib.event.model.SimpleEvent;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.prefs.AppPrefs;
import com.bravonex.baselib.sns.data.response.iab.IabValidateSubscribeResponse;
import com.bravonex.baselib.util.VideoResolutionKt;
import com.bravonex.baselib.view.IconFontTextView;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NewPremiumDlgFragment extends DialogFragment implements View.OnClickListener {
    public static final String TAG = NewPremiumDlgFragment.class.getSimpleName();
    /**
     * Argument key read in onCreate; when it is absent the default of true makes a verified
     * purchase apply premium role rules and turn off the watermark option.
     */
    public static final String EXTRA_DISABLE_WATERMARK = TAG + ".DisableWatermarkAfterPurchase";
    /**
     * Used only as fragment tags for the two promotion dialogs built in showPromotionDialog.
     */
    public static final String SUBSCRIBE_SUCCESS_ACTION = TAG + "_SubscribeSuccess";
    public static final String SUBSCRIBE_FAILURE_ACTION = TAG + "_SubscribeFailure";

    private IabManager iabManager;
    /**
     * Filled in setupIab with the monthly id and then the annual id, and passed whole to
     * queryInventory on the background thread.
     */
    private List<String> skuList = new ArrayList<>();

    private IconFontTextView titleBackButton;
    private TextView titleLabel;
    private View loadingProgress;
    private WebView webView;
    /**
     * Also serves as the key PremiumPageTracker compares against WebView URLs, so it must equal
     * the exact URL string the WebView reports for that page.
     */
    private String primaryPageUrl;
    private String secondaryPageUrl;
    private String lastSku;
    private View noNetworkHint;

    private byte mode = 99;
    private int sourceId;
    /**
     * Price flags hold the currency text cut out by extractPrice; an empty string means not yet
     * known, and loadPrimaryPage refuses to load while any flag is empty.
     */
    private String monthPriceFlag = "";
    private String yearPriceFlag = "";
    /**
     * -1 means the price has not been fetched; loadPlanPage and loadPrimaryPage both test for
     * exactly -1 to decide whether to query again.
     */
    private float monthPrice = -1f;
    private float yearPrice = -1f;
    /**
     * -1 means unknown; buildBindParams sends the trial days only when they are above zero.
     */
    private int monthFreeTrialDays = -1;
    private int yearFreeTrialDays = -1;
    /**
     * The app version name times 100 as an int, set in applyPrices; for example "2.5" becomes 250.
     */
    private int appVersion = -1;
    /**
     * Start of the current visible period on a ready page; 0 means no period is open, and onPause
     * resets it to 0 after adding the elapsed time.
     */
    private long pageStartMillis = 0;
    private long openTimeMillis;
    /**
     * Last connectivity state seen, so onNetworkChanged acts only on a change and not on every
     * repeated broadcast.
     */
    private boolean networkAvailable = true;
    /**
     * Set after the first onResume, so the no-network dialog can appear at most once per instance.
     */
    private boolean networkCheckedOnResume = false;
    /**
     * Cleared in onPageStarted and set by onPageLoaded, which keeps the load handling from running
     * twice for one page.
     */
    private boolean pageLoaded = false;

    // 12: annual, 13: monthly
    private int purchaseType;

    /**
     * Kept so onDestroy can dispose an inventory query that is still running; each querySkuDetails
     * call overwrites it.
     */
    private Disposable queryDisposable;
    /**
     * Null-checked at every use, since nothing is required to set it before the dialog is shown.
     */
    private PremiumDialogHelper.PremiumCallback callback;

    // 1: monthly, 2: annual
    private int pendingAction;

    /**
     * Built in onCreate and used by validateReceipt to check each verified purchase with the
     * server.
     */
    private IabApi receiptValidator;

    private String annualSkuId;
    private String monthlySkuId;

    // 1: annual, 2: monthly
    private int postLoginAction = 0;

    /**
     * Copied from the EXTRA_DISABLE_WATERMARK argument; read when a purchase is verified.
     */
    private boolean disableWatermark = true;

    /**
     * Value from VideoResolutionKt.isFullHd, passed to the page as supportSlideShow1080P.
     */
    private boolean supports1080P = true;

    /**
     * Receives every billing event from IabManager; onDestroy sets it to null after releasing the
     * manager so no later event reaches this fragment.
     */
    private IabCallbacks.IabListener iabListener = new IabCallbacks.IabListener() {
        @Override
        public void onInventoryReady() {
            // Prices are fetched as soon as billing is ready, because the primary page only loads
            // once all four price values are known.
            querySkuDetails();
            if (isPlanPage()) {
                // On plan pages, the remote-config value read in onCreate starts a purchase
                // without waiting for a tap: 1 buys annual, 2 buys monthly, any other value does
                // nothing.
                if (postLoginAction == 1) {
                    purchaseAnnual();
                } else if (postLoginAction == 2) {
                    purchaseMonthly();
                }
            }
        }

        @Override
        public void onSetupError() {
            // Setup failure leaves billing unusable, so the hint is shown and the error dialog
            // shows code -1015.
            setNoNetworkHintVisibility(View.VISIBLE, "IabHelper setup error");
            showPurchaseError(-1015);
            NewPremiumDlgFragment.this.onPurchaseFinished(-1015);
        }

        @Override
        public void onPurchaseUpdated(IabResult result, Purchase purchase, int autoRenewingState, int type) {
            // no-op
        }

        @Override
        public void onPurchaseVerified(IabResult result, Purchase purchase) {
            // Validation runs asynchronously and does not hold up the rest of this method; its
            // errors only go to CrashReporter.
            validateReceipt(purchase.getPurchaseData(), purchase.getSignature());
            String sku = purchase.getSku();
            if (!TextUtils.isEmpty(sku)) {
                // The source is recorded for any non-empty SKU, before the SKU is matched to a
                // plan.
                AppPrefs.getInstance().setBecamePremiumSource(sourceId);
                // Monthly and yearly purchases each store result 4097 for their plan, subscribe to
                // the trial topic and report the source with plan code 2 for monthly or 1 for
                // yearly.
                if (IabUtils.isMonthlySubscription(sku)) {
                    IabUtils.setIabPremiumMonthResult(4097);
                    logTrialEvent(13, true, 0);
                    if (getActivity() != null) {
                        Map<String, Object> extraParams = new HashMap<>();
                        extraParams.put("sku", sku);
                    }
                    SubscribeReporter.report(sourceId, 2, DeviceInfo.getDeviceId());
                } else if (IabUtils.isYearlySubscription(sku)) {
                    IabUtils.setIabPremiumYearResult(4097);
                    logTrialEvent(12, true, 0);
                    if (getActivity() != null) {
                        Map<String, Object> extraParams = new HashMap<>();
                        extraParams.put("sku", sku);
                    }
                    SubscribeReporter.report(sourceId, 1, DeviceInfo.getDeviceId());
                }
            }
            // Premium service, watermark rules and the success flow run for every verified
            // purchase, even when the SKU matches neither plan.
            PremiumService.getInstance().onPurchase(purchase);
            if (disableWatermark) {
                IabUtils.setPremiumRoleRules();
                AppPrefs.getInstance().setWatermarkUserOp(false);
            }
            NewPremiumDlgFragment.this.onPurchaseSuccess();
            // Runs last so the purchase status check sees the state written above.
            PurchaseStatusLiveData.getInstance().checkPurchase("buy new premium");
        }

        @Override
        public void onPurchaseProgress(Purchase purchase, int state, int expirationDate) {
            // no-op
        }

        @Override
        public void onSubscriptionChanged(boolean bSubs) {
            // no-op
        }

        @Override
        public void onPurchaseResult(int resultCode, IabResult result) {
            // Result 1 opens the type 2 promotion dialog, whose button retries the plan stored in
            // pendingAction; every other code opens the error dialog showing that code.
            if (resultCode == 1) {
                showPromotionDialog(2);
            } else {
                showPurchaseError(resultCode);
            }
            IabResultReporter.report(getActivity(), resultCode);
            NewPremiumDlgFragment.this.onPurchaseFinished(resultCode);
            // purchaseType was set by purchaseAnnual or purchaseMonthly when the flow started, so
            // it tells which plan this result belongs to.
            if (purchaseType == 12) {
                logTrialEvent(12, false, resultCode);
            } else if (purchaseType == 13) {
                logTrialEvent(13, false, resultCode);
            }
        }
    };
    private NetworkChangeReceiver networkReceiver = null;
    private PremiumPageTracker pageTracker;



    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any purchase can be verified, because validateReceipt calls it without a
        // null check.
        receiptValidator = new IabApiFactory().create(getContext());
        primaryPageUrl = RemoteConfigUtils.getPremiumDetailUrl();
        secondaryPageUrl = RemoteConfigUtils.getImGroupUrl();
        // The tracker starts keyed to the primary URL with state 0 and no error.
        pageTracker = new PremiumPageTracker(primaryPageUrl);
        // The two ids are read from config here and read again under the splash keys for plan
        // pages; setupIab later copies whichever pair is current into skuList.
        annualSkuId = ConfigReader.getString("premiumplan", "annual_id", "com.collagemaker.app.annual");
        monthlySkuId = ConfigReader.getString("premiumplan", "month_id", "com.collagemaker.app.monthly");

        if (isPlanPage()) {
            annualSkuId = ConfigReader.getString("premiumplan", "splash_annual_id", "com.collagemaker.app.annual");
            monthlySkuId = ConfigReader.getString("premiumplan", "splash_month_id", "com.collagemaker.app.monthly");
        }
        // Read once here and acted on in onInventoryReady.
        postLoginAction = RemoteConfigUtils.getSplashPayPop();
        supports1080P = VideoResolutionKt.isFullHd();
        // Without arguments, disableWatermark keeps its default of true.
        if (getArguments() != null) {
            disableWatermark = getArguments().getBoolean(EXTRA_DISABLE_WATERMARK, true);
        }
        // Open time is used in startPageTracking to work out seconds from opening until the
        // primary page is first tracked.
        openTimeMillis = System.currentTimeMillis();
    }

    /**
     * True only for source ids 16 through 21 and 27.
     */
    private boolean isPlanPage() {
        return sourceId == 16 || sourceId == 17 || sourceId == 18 || sourceId == 19 ||
                sourceId == 20 || sourceId == 21 || sourceId == 27;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view;
        // Any failure while building the view, setting up billing or adding the back-key listener
        // shows the error layout instead; billing may then be missing and the view fields may be
        // null, which later code null-checks.
        try {
            view = inflater.inflate(R.layout.photo_gld_5h_muimerp_wen_tnemgarf, container, false);
            bindViews(view);
            setupIab();
            setupBackKeyListener();
        } catch (Exception e) {
            view = inflater.inflate(R.layout.photo_rorre_weivbew_tuoyal_tnemgarf, container, false);
            CrashReporter.reportException(e);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered on each resume and removed on each pause, so network changes
        // are handled only while the dialog is resumed.
        registerNetworkReceiver();
        // Opens a new timing period if the page is already loaded, for example when the dialog
        // comes back to the foreground.
        startPageTracking();
        // The dialog offers Wi-Fi settings or dismissal; a failure to open settings is reported
        // and swallowed.
        if (!NetworkUtils.isNetworkConnected(getContext()) && !networkCheckedOnResume) {
            NetworkUtils.showNetworkDialogWithButtons(
                    getContext(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                CrashReporter.reportException(e);
                            }
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }
        // Set whether or not the dialog showed, so later resumes never check again.
        networkCheckedOnResume = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Time counts only for a ready, synced page; for example a period started at 10,000 ms and
        // paused at 25,000 ms adds 15,000 ms, and then the period is closed.
        if (pageStartMillis > 0 && pageTracker != null && pageTracker.isPageReady() && pageTracker.isSubscribeSynced()) {
            pageTracker.addDuration(System.currentTimeMillis() - pageStartMillis);
            pageStartMillis = 0;
        }
        unregisterNetworkReceiver();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // View references are dropped so callbacks arriving after the view is gone, such as
        // billing errors or network changes, find null and skip their UI work.
        if (webView != null) {
            webView = null;
        }
        if (noNetworkHint != null) {
            noNetworkHint = null;
        }
        if (titleBackButton != null) {
            titleBackButton = null;
        }
        if (titleLabel != null) {
            titleLabel = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Billing is released before the pending inventory query is disposed, and then tracking is
        // stopped and the callbacks cleared.
        if (iabManager != null) {
            iabManager.release();
            iabManager = null;
        }
        if (queryDisposable != null) {
            queryDisposable.dispose();
            queryDisposable = null;
        }
        stopPageTracking();
        callback = null;
        iabListener = null;
    }

    private void setupIab() {
        // Runs after onCreate has read the SKU ids; the listener passed here receives all billing
        // events until onDestroy.
        skuList.add(monthlySkuId);
        skuList.add(annualSkuId);
        iabManager = new IabManager(getActivity(), iabListener, new RunnableQueue());
        iabManager.startSetup();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // The no-title feature must be requested before super.onActivityCreated sets the dialog
        // content, or the window throws.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onActivityCreated(savedInstanceState);
        // A white background and match-parent size make the dialog cover the screen.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (iabManager != null) {
            // Billing results come back through the fragment's activity result and must be handed
            // to IabManager to finish the purchase flow.
            iabManager.handleActivityResult(requestCode, resultCode, data);
        }
    }

    private void bindViews(View view) {
        // The back arrow uses the same path as the back key: step back in WebView history first,
        // dismiss only when there is none.
        titleBackButton = view.findViewById(R.id.title_back);
        titleBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBackOrDismiss();
            }
        });
        titleLabel = view.findViewById(R.id.title_label);
        loadingProgress = view.findViewById(R.id.h5_loading_progress);
        webView = view.findViewById(R.id.premium_webview);
        webView.requestFocus();
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(false);
        // JavaScript and DOM storage are needed for the page to call the pgClient bridge and run
        // its own script.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        // The app cache lives in the application cache directory.
        webSettings.setAppCachePath(TheApplication.getAppContext().getCacheDir().getAbsolutePath());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Uses the literal "null" when there is no view, so the URL never matches the
                // tracker and the state is not updated.
                String url = view != null ? view.getUrl() : "null";
                // Progress reaching 100 and onPageFinished can both report one load;
                // onPageLoaded's flag keeps only the first.
                if (newProgress == 100) {
                    onPageLoaded(url);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (pageTracker != null) {
                    // Moves the tracker to loading (1), which also clears any earlier error, but
                    // only when the URL matches the one the tracker follows.
                    pageTracker.setPageState(url, 1);
                }
                if (loadingProgress != null) {
                    loadingProgress.setVisibility(View.VISIBLE);
                }
                // Cleared here so that the next finish of this new load is handled.
                pageLoaded = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                onPageLoaded(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // The error flag makes isPageReady false, which stops timing and lets
                // onNetworkChanged reload the page once connectivity returns.
                String url = view.getUrl();
                if (loadingProgress != null) {
                    loadingProgress.setVisibility(View.GONE);
                }
                if (pageTracker != null) {
                    pageTracker.setPageError(url, true);
                }
                setNoNetworkHintVisibility(View.VISIBLE, "web view receive error, url:" + url);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }
        });
        noNetworkHint = view.findViewById(R.id.premium_h5_no_network_hint);
        // The page reaches the bridge as the JavaScript object "pgClient"; its calls are handled
        // in the callback below.
        webView.addJavascriptInterface(new PremiumJsBridge(new PremiumJsBridge.PremiumJsCallback() {
            @Override
            public String buildBindParams() {
                // Called from the page's script to read source, locale, prices and version; prices
                // are -1 and flags empty if they have not been fetched yet.
                JSONObject params = new JSONObject();
                try {
                    params.put("source", sourceId);
                    params.put("locale", DialogUtils.getLocale());
                    params.put("note", "");
                    params.put("monthPriceFlag", monthPriceFlag);
                    params.put("priceForMonth", monthPrice);
                    params.put("yearPriceFlag", yearPriceFlag);
                    params.put("priceForYear", yearPrice);
                    params.put("appVersion", appVersion);
                    params.put("supportSlideShow1080P", supports1080P);
                    // Trial days are added only when positive, so the default -1 and zero are both
                    // left out.
                    if (yearFreeTrialDays > 0) {
                        params.put("yearFreeTrialDay", yearFreeTrialDays);
                    }
                    if (monthFreeTrialDays > 0) {
                        params.put("monthFreeTrialDay", monthFreeTrialDays);
                    }
                } catch (JSONException e) {
                    // no-op
                }
                return params.toString();
            }

            @Override
            public void onPurchaseResult(int result) {
                // Stored before the purchase starts, so the failure dialog's button can retry the
                // same plan; 2 buys annual, 1 buys monthly, any other value is stored but starts
                // nothing.
                pendingAction = result;
                switch (result) {
                    case 2:
                        purchaseAnnual();
                        break;
                    case 1:
                        purchaseMonthly();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onOpenSubscriptionDetail() {
                openSubscriptionDetail();
            }

            @Override
            public void onJoinResult(String nativeUrl) {
                // A non-empty URL is opened with an ACTION_VIEW intent before the dialog closes;
                // an empty one just closes it. Event 52 or 51 is logged for each case.
                if (!TextUtils.isEmpty(nativeUrl)) {
                    logEvent(52);
                    openUrl(nativeUrl);
                    dismissSafely();
                } else {
                    logEvent(51);
                    dismissSafely();
                }
            }
        }), "pgClient");
    }

    private void setupBackKeyListener() {
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the key-up of the back key is handled and consumed, so one press acts once;
                // the key-down returns false.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    goBackOrDismiss();
                    return true;
                }
                return false;
            }
        });
    }

    private void onPageLoaded(String url) {
        // because this function may be called twice.
        if (pageLoaded) {
            return;
        }
        // Marks the tracked page loaded (2) before timing starts, since startPageTracking requires
        // a ready page.
        pageLoaded = true;
        if (pageTracker != null) {
            pageTracker.setPageState(url, 2);
            // Timing starts only if resumed; otherwise onResume starts it later.
            if (isResumed()) {
                startPageTracking();
            }
        }

        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.GONE);
        }
    }

    private void querySkuDetails() {
        // The blocking inventory query runs on the IO scheduler and the result is handled on the
        // main thread.
        queryDisposable = Single.create(
                new SingleOnSubscribe<Object>() {
                    @Override
                    public void subscribe(SingleEmitter<Object> emitter) throws Exception {
                        queryIabInventory(emitter);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                     @Override
                     public void accept(Object obj) throws Exception {
                         PurchaseInventory inv = (PurchaseInventory) obj;
                         // Prices are applied only while attached, but loadPrimaryPage always runs
                         // and loads only if all prices are known.
                         if (isAdded()) {
                             applyPrices(inv);
                         }
                         loadPrimaryPage();
                     }
                 }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A failed query shows the hint and an error dialog with code -1014.
                        setNoNetworkHintVisibility(View.VISIBLE, "querySkuDetailAsync error");
                        showPurchaseError(-1014);
                        onPurchaseFinished(-1014);
                    }
                });
    }

    private void queryIabInventory(SingleEmitter<Object> emitter) throws Exception {
        // runs on a background thread
        PurchaseInventory inv = null;
        if (iabManager != null) {
            // skuList must already hold both ids, which setupIab guarantees before setup starts.
            inv = iabManager.queryInventory(null, skuList);
        }
        if (inv != null) {
            emitter.onSuccess(inv);
        } else {
            // onError is not sent to a disposed emitter, so a query cancelled by onDestroy does
            // not raise a stray error.
            if (!emitter.isDisposed()) {
                emitter.onError(new Throwable("inv is null"));
            }
        }
    }

    private void showPurchaseError(int errorCode) {
        // Each guard returns quietly, so an error reported while detached, with no manager or with
        // a finishing activity, shows nothing.
        if (isDetached()) {
            return;
        }
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The code is appended to the message text, for example the string followed by "-1014".
        String message = getResources().getString(R.string.photo_rorre_llawyap) + String.valueOf(errorCode);
        new DialogTemplate08.TemplateBuilder()
                .setDescription(message)
                .setPositiveButton(R.string.photo_ko_esab, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show(fm, "PremiumDlgError");
    }

    private void applyPrices(PurchaseInventory inv) {
        // Values stay 0 and flags empty for a plan whose details are missing, which keeps
        // loadPrimaryPage from loading.
        double monthPriceValue = 0;
        double yearPriceValue = 0;

        if (inv == null) {
            return;
        }

        String monthFlag = "";
        String yearFlag = "";

        if (IabUtils.hasYearlySubscription(inv)) {
            SkuDetails details = inv.getSubscription(annualSkuId);
            if (details != null && !TextUtils.isEmpty(details.getPrice())) {
                yearFlag = extractPrice(details.getPrice());
                // Micros divided by one million give the price; for example 4,990,000 micros
                // becomes 4.99.
                yearPriceValue = details.getPriceAmountMicros() / 1E6;
                yearFreeTrialDays = details.getFreeTrialDays();
            }
        }

        if (IabUtils.hasMonthlySubscription(inv)) {
            SkuDetails details = inv.getSubscription(monthlySkuId);
            if (details != null && !TextUtils.isEmpty(details.getPrice())) {
                monthFlag = extractPrice(details.getPrice());
                monthPriceValue = details.getPriceAmountMicros() / 1E6;
                monthFreeTrialDays = details.getFreeTrialDays();
            }
        }

        // Parsed as a float, so a version name that is not a plain number throws here, inside the
        // main-thread consumer.
        Float myVersion = Float.valueOf(DialogUtils.getAppVersion(getContext()));
        appVersion = (int) (myVersion * 100);
        updatePriceInfo(monthFlag, (float) monthPriceValue, yearFlag, (float) yearPriceValue);
    }

    private void updatePriceInfo(String monthFlag, float monthPriceValue, String yearFlag, float yearPriceValue) {
        // Writes all four price fields when any of them differs from the stored value.
        if (!monthPriceFlag.equals(monthFlag) ||
                monthPrice != monthPriceValue ||
                !yearPriceFlag.equals(yearFlag) ||
                yearPrice != yearPriceValue) {
            // update price
            monthPriceFlag = monthFlag;
            monthPrice = monthPriceValue;
            yearPriceFlag = yearFlag;
            yearPrice = yearPriceValue;
        }
    }

    private void purchaseAnnual() {
        // With no network a toast is shown and nothing else happens: purchaseType is left as it
        // was and no event is logged.
        if (!NetworkUtils.isNetworkAvailable()) {
            FragmentActivity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                ToastUtils.show(activity, getString(R.string.photo_elbaliavanu_krowten_esab));
            }
            return;
        }
        // purchaseType is set before the flow starts, so onPurchaseResult can match the result to
        // this plan.
        purchaseType = 12;
        if (iabManager != null) {
            iabManager.launchPurchase(annualSkuId);
        }
        logEvent(12);
    }

    private void purchaseMonthly() {
        if (!NetworkUtils.isNetworkAvailable()) {
            FragmentActivity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                ToastUtils.show(activity, getString(R.string.photo_elbaliavanu_krowten_esab));
            }
            return;
        }
        purchaseType = 13;
        if (iabManager != null) {
            iabManager.launchPurchase(monthlySkuId);
        }
        logEvent(13);
    }

    private void openSubscriptionDetail() {
        SubscriptionDetailsActivity.start(getActivity());
        logEvent(14);
    }

    @Override
    public void onClick(View view) {
        // Only the view with id close is handled by this listener.
        if (view.getId() == R.id.close) {
            dismissSafely();
        }
    }

    private void dismissSafely() {
        // Dismisses only while attached and before state is saved, so it cannot throw; the
        // callback's onCancel runs only when the dismiss actually happens.
        if (isAdded() && getFragmentManager() != null && !getFragmentManager().isStateSaved()) {
            dismissAllowingStateLoss();
            if (callback != null) {
                callback.onCancel();
            }
        }
    }

    private void onPurchaseSuccess() {
        // The resource event is posted before the callback and the success dialog, so listeners
        // see it first.
        RxBus.getInstance().post(new EmptyResourceInfo());

        if (callback != null) {
            callback.onSuccess();
        }

        ((ParentActivity) getActivity()).hideLogo();
        // The success dialog is shown on top of this one, whether or not this dialog then closes.
        showPromotionDialog(1);

        // When the second page is enabled and has a URL, the dialog stays open and switches to it
        // after tracking stops; otherwise it closes.
        if (RemoteConfigUtils.isImGroupEnabled() && !TextUtils.isEmpty(secondaryPageUrl)) {
            stopPageTracking();
            loadSecondaryPage();
        } else {
            dismissSafely();
        }
    }

    private void validateReceipt(String receipt, String signature) {
        // Network validation runs on the IO scheduler with results on the main thread; failures go
        // only to CrashReporter.
        receiptValidator.validateSubscribe(receipt, signature).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // no-op
                    }

                    @Override
                    public void onNext(Object response) {
                        handleResponse((IabValidateSubscribeResponse) response);
                    }

                    @Override
                    public void onError(Throwable e) {
                        CrashReporter.reportException(e);
                    }

                    @Override
                    public void onComplete() {
                        // no-op
                    }

                    private void handleResponse(IabValidateSubscribeResponse response) {
                        if (response.getCode() != null) {
                            response.getCode().intValue();
                        }
                    }
                });
    }

    private String extractPrice(String originPrice) {
        String price = "";
        if (!TextUtils.isEmpty(originPrice)) {
            // The class matches any character other than a digit, '|', space, dot or comma, so
            // replaceAll keeps only the numeric part.
            Pattern pattern = Pattern.compile("[^0-9| \\.\\,]");
            Matcher matcher = pattern.matcher(originPrice);
            price = matcher.replaceAll("").toString();
            // Removing that numeric part from the original leaves the currency text; for "$4.99"
            // the numeric part is "4.99" and the result is "$", and for "4,99 €" it is "4,99 " and
            // the result is "€".
            price = originPrice.replace(price, "");
        }
        return price;
    }

    private void logTrialEvent(int type, boolean hasValidation, int result) {
        // Both plans subscribe to the same messaging topic when hasValidation is true; failed
        // results do nothing here.
        if (type == 12 && hasValidation) {
            FirebaseMessaging.getInstance().subscribeToTopic("android_has_trial");
        } else if (type == 13 && hasValidation) {
            FirebaseMessaging.getInstance().subscribeToTopic("android_has_trial");
        }
    }

    private void startPageTracking() {
        // No timing starts while offline or until the tracked page has loaded without error.
        if (!NetworkUtils.isNetworkAvailable()) {
            return;
        }
        if (pageTracker == null || !pageTracker.isPageReady()) {
            return;
        }
        pageStartMillis = System.currentTimeMillis();
        // The first tracked period on the primary or secondary URL marks the tracker synced, which
        // onPause and stopPageTracking require before they do anything.
        if (!pageTracker.isSubscribeSynced()) {
            String sku = pageTracker.getCurrentSku();
            if (sku.equals(primaryPageUrl)) {
                pageTracker.setSubscribeSynced(true);
                long seconds = (System.currentTimeMillis() - openTimeMillis) / 1000;
            } else if (sku.equals(secondaryPageUrl)) {
                pageTracker.setSubscribeSynced(true);
            }
        }
    }

    private void stopPageTracking() {
        // Does nothing unless the tracked page is ready and synced.
        if (pageTracker == null || !pageTracker.isPageReady() || !pageTracker.isSubscribeSynced()) {
            return;
        }
        String sku = pageTracker.getCurrentSku();
        long duration = pageTracker.getDuration() / 1000;
        if (sku.equals(primaryPageUrl)) {
        } else if (sku.equals(secondaryPageUrl)) {
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        // A SimpleEvent is posted after every dismissal through this method, dismissSafely
        // included.
        super.dismissAllowingStateLoss();
        RxBus.getInstance().post(new SimpleEvent());
    }

    private void showPromotionDialog(int dialogType) {
        String dialogTag;
        int titleRes, contentRes, ctaTextRes;
        DialogInterface.OnClickListener onCtaButtonClickListener;
        DialogInterface.OnCancelListener onCancelListener;

        // Type 1 is the success dialog and type 2 the failure dialog; any other type is logged and
        // nothing is shown.
        switch (dialogType) {
            case 1:
                dialogTag = SUBSCRIBE_SUCCESS_ACTION;
                onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onPromoCancel(dialog);
                    }
                };
                titleRes = R.string.photo_eltit_sseccus_noitpircsbus;
                contentRes = R.string.photo_noitpircsed_muimerp;
                ctaTextRes = R.string.photo_titog_atc_ss;
                onCtaButtonClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onPromoConfirm(dialog, which);
                    }
                };
                break;
            case 2:
                dialogTag = SUBSCRIBE_FAILURE_ACTION;
                onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismissDialog(dialog);
                    }
                };
                titleRes = R.string.photo_eltit_liaf_noitpircsbus;
                contentRes = R.string.photo_tnetnoc_liaf_noitpircsbus;
                ctaTextRes = R.string.photo_lairteerf_hsalps;
                onCtaButtonClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handlePendingAction(dialog, which);
                    }
                };
                break;
            default:
                Logger.warn("popupPremiumPromotion get unknown type = " + dialogType);
                return;
        }
        // The dialog is shown with the fragment manager and uses the success or failure action
        // string as its tag.
        new DialogTemplate02.Builder().setTitleRes(titleRes)
                .setContentRes(contentRes)
                .setImageRes(0)
                .setCtaButton(ctaTextRes, onCtaButtonClickListener)
                .setCtaBackgroundRes(R.drawable.photo_pd2r_gb_atc_tneidarg_muimerp)
                .setOnCancelListener(onCancelListener).show(getFragmentManager(), dialogTag);
    }

    /**
     * Both the confirm button and cancelling the success dialog only forward onDismiss to the
     * callback.
     */
    private void onPromoConfirm(DialogInterface dialog, int which) {
        if (callback != null){
            callback.onDismiss();
        }
    }

    private void onPromoCancel(DialogInterface dialog) {
        if (callback != null){
            callback.onDismiss();
        }
    }

    /**
     * Repeats the plan stored in pendingAction by the page's last purchase call; 0 or other values
     * do nothing.
     */
    private void handlePendingAction(DialogInterface dialog, int which){
        switch (pendingAction) {
            case 2:
                purchaseAnnual();
                break;
            case 1:
                purchaseMonthly();
                break;
            default:
                break;
        }
    }

    /**
     * Cancelling the failure dialog takes no further action.
     */
    private static void dismissDialog(DialogInterface dialog) {
        // no-op
    }

    private void registerNetworkReceiver() {
        // The null check prevents a second registration; unregisterNetworkReceiver sets the field
        // back to null so the next resume registers again.
        if (networkReceiver == null) {
            networkReceiver = new NetworkChangeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            Activity activity = getActivity();
            if (activity != null) {
                activity.registerReceiver(networkReceiver, filter);
            }
        }
    }

    private void unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            // The field is cleared only after a real unregister, so if the activity is gone the
            // receiver is kept as it is.
            Activity activity = getActivity();
            if (activity != null) {
                activity.unregisterReceiver(networkReceiver);
                networkReceiver = null;
            }
        }
    }

    private void setNoNetworkHintVisibility(int visibility, String reason) {
        // Null-checked because billing and network events can arrive after onDestroyView has
        // cleared the view.
        if (noNetworkHint != null) {
            noNetworkHint.setVisibility(visibility);
        }
    }

    private void onNetworkChanged() {
        boolean isAvailable = NetworkUtils.isNetworkAvailable();
        // Acts only on a change of state, and only while the tracked page is not ready, meaning
        // not loaded or failed.
        if (networkAvailable != isAvailable) {
            networkAvailable = isAvailable;
            if (pageTracker != null && !pageTracker.isPageReady()) {
                if (isAvailable) {
                    setNoNetworkHintVisibility(View.GONE, "");
                    // Reloads whichever page the tracker is following, primary or secondary.
                    loadPlanPage(pageTracker.getCurrentSku());
                } else {
                    setNoNetworkHintVisibility(View.VISIBLE, "no network");
                }
            }
        }
    }

    private void openUrl(String url) {
        Activity activity = getActivity();
        // Nothing opens while the activity is gone or finishing; a missing handler for the URL is
        // reported, not thrown.
        if (activity != null && !activity.isFinishing()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                CrashReporter.reportException(e);
            }
        }
    }

    private void loadPlanPage(String url) {
        // For the primary page, missing prices trigger a new inventory query, which loads the page
        // when it returns; with prices known the page loads directly.
        if (primaryPageUrl.equals(url)) {
            if (TextUtils.isEmpty(monthPriceFlag) || monthPrice == -1 || TextUtils.isEmpty(yearPriceFlag) || yearPrice == -1) {
                querySkuDetails();
            } else {
                loadPrimaryPage();
            }
        } else if (secondaryPageUrl.equals(url)) {
            loadSecondaryPage();
        }
    }

    private void loadPrimaryPage() {
        // All four price values must be known, so the page never loads with placeholder prices.
        if (!TextUtils.isEmpty(monthPriceFlag) && monthPrice != -1 && !TextUtils.isEmpty(yearPriceFlag) && yearPrice != -1) {
            if (titleBackButton != null) {
                titleBackButton.setText(R.string.photo_kcab_tnofnoci);
            }
            if (titleLabel != null) {
                titleLabel.setVisibility(View.VISIBLE);
            }
            if (pageTracker != null) {
                // The tracker is reset to this URL before loading, so onPageStarted and
                // onPageLoaded match it and move its state.
                pageTracker.reset(primaryPageUrl);
                if (webView != null) {
                    webView.loadUrl(pageTracker.getCurrentSku());
                }
            }
        }
    }

    private void loadSecondaryPage() {
        // Checks the same conditions as onPurchaseSuccess, so a call from onNetworkChanged cannot
        // load a disabled page.
        if (!RemoteConfigUtils.isImGroupEnabled() || TextUtils.isEmpty(secondaryPageUrl)) {
            return;
        }
        if (titleBackButton != null) {
            titleBackButton.setText(R.string.photo_lecnac_tnofnoci);
        }
        if (titleLabel != null) {
            titleLabel.setVisibility(View.GONE);
        }
        if (pageTracker != null) {
            pageTracker.reset(secondaryPageUrl);
            if (webView != null) {
                webView.loadUrl(pageTracker.getCurrentSku());
            }
        }
    }

    private void goBackOrDismiss() {
        // Walks back through WebView history first and dismisses only when there is nothing left
        // to go back to.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            dismissSafely();
        }
    }

    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only connectivity broadcasts are forwarded; other actions are ignored.
            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                NewPremiumDlgFragment.this.onNetworkChanged();
            }
        }
    }

    /**
     * Tracks one URL at a time, held in currentSku: its load state, an error flag, time on screen,
     * and whether its first visit has been handled.
     */
    private class PremiumPageTracker {
        private String currentSku;
        // 0: not loaded, 1: loading, 2: loaded
        private int pageState;
        private boolean hasError;
        private long durationMillis;
        private boolean subscribeSynced;

        public PremiumPageTracker(String urlString) {
            currentSku = "";
            pageState = 0;
            hasError = false;
            durationMillis = 0;
            subscribeSynced = false;
            // Calls reset, which sets the same fields again and stores the URL.
            reset(urlString);
        }

        /**
         * Starts tracking a new URL from scratch: state 0, no error, zero time, not synced.
         */
        public void reset(String urlString) {
            currentSku = urlString;
            pageState = 0;
            hasError = false;
            durationMillis = 0;
            subscribeSynced = false;
        }

        public String getCurrentSku() {
            return currentSku;
        }

        public void setPageState(String urlString, int state) {
            // Updates for any other URL are ignored, so loads of other pages do not change the
            // tracked state.
            if (currentSku.equals(urlString)) {
                // A new load (state 1) clears an earlier error, so a retry can become ready.
                if (state == 1) {
                    hasError = false;
                }
                pageState = state;
            }
        }

        public void setPageError(String urlString, boolean error) {
            if (currentSku.equals(urlString)) {
                hasError = error;
            }
        }

        /**
         * Ready means loaded (state 2) and no error since the last load started.
         */
        public boolean isPageReady() {
            return !hasError && pageState == 2;
        }

        public void addDuration(long duration) {
            // Zero or negative durations are ignored, so the total never goes down.
            if (duration > 0) {
                this.durationMillis += duration;
            }
        }

        public long getDuration() {
            return durationMillis;
        }

        public void setSubscribeSynced(boolean synced) {
            subscribeSynced = synced;
        }

        public boolean isSubscribeSynced() {
            return subscribeSynced;
        }
    }

    /**
     * Exposed to page script as "pgClient"; the notify methods run on the WebView's JavaScript
     * thread and move their work to the main thread before calling the fragment.
     */
    public static class PremiumJsBridge {
        private PremiumJsCallback callback;

        public interface PremiumJsCallback {
            String buildBindParams();
            void onPurchaseResult(int result);
            void onOpenSubscriptionDetail();
            void onJoinResult(String nativeUrl);
        }

        public PremiumJsBridge(PremiumJsCallback callback) {
            this.callback = callback;
        }

        @JavascriptInterface
        public String getBindParams() {
            // Runs directly on the JavaScript thread and returns the JSON built from the current
            // fragment fields.
            return callback.buildBindParams();
        }

        @JavascriptInterface
        public void notifyPurchaseResult(final int result) {
            // subscribeOn(mainThread) runs the callback on the main thread, because it starts
            // billing flows and touches views.
            Completable.create(new CompletableOnSubscribe() {
                @Override
                public void subscribe(CompletableEmitter emitter) throws Exception {
                    if (callback != null) {
                        callback.onPurchaseResult(result);
                    }
                    emitter.onComplete();
                }
            }).subscribeOn(AndroidSchedulers.mainThread()).subscribe();
        }

        @JavascriptInterface
        public void notifyOpenSubscriptionDetail(final int unused) {
            Completable.create(new CompletableOnSubscribe() {
                @Override
                public void subscribe(CompletableEmitter emitter) throws Exception {
                    if (callback != null) {
                        callback.onOpenSubscriptionDetail();
                    }
                    emitter.onComplete();
                }
            }).subscribeOn(AndroidSchedulers.mainThread()).subscribe();
        }

        @JavascriptInterface
        public void notifyJoinResult(final String nativeUrl) {
            // The URL is passed as given; onJoinResult decides between opening it and just
            // dismissing.
            Completable.create(new CompletableOnSubscribe() {
                @Override
                public void subscribe(CompletableEmitter emitter) throws Exception {
                    if (callback != null) {
                        callback.onJoinResult(nativeUrl);
                    }
                    emitter.onComplete();
                }
            }).subscribeOn(AndroidSchedulers.mainThread()).subscribe();
        }
    }

    private void logEvent(int event) {

    }

    private void onPurchaseFinished(int result) {

    }
}
