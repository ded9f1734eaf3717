/*
 * Keeps the app-wide purchase state as one LiveData, and re-queries the billing service when it
 * gains an active observer or when a login-success broadcast arrives. Each query sets up a billing
 * client on the main thread and reads the inventory on a computation thread. It then derives
 * premium info, stores a premium state code and updates the matching messaging topics. Next it
 * merges the inventory, a per-user cached id list and all resources from
 * ResourceUtils.getAllResources plus product-type layout packs into a PurchaseState. That state is
 * set on the LiveData and posted to PurchaseStateBus, and for non-premium users resources of
 * unpurchased products are handed to ResourceManager for deletion. An isChecking flag lets one
 * query run at a time, and overlapping requests wait in a small queue and re-run when the current
 * one ends.
 */
package com.bravonex.app.resources;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.bravonex.app.common.LayoutResourcesViewModel;
import com.bravonex.app.grids.GridItemInfo;
import com.bravonex.app.iab.IabResult;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.iab.PremiumService;
import com.bravonex.app.iab.PremiumService.PremiumPayInfo;
import com.bravonex.app.iab.PurchaseHolder;
import com.bravonex.app.iab.PurchaseInventory;
import com.bravonex.app.iab.PurchaseState;
import com.bravonex.app.iab.BillingClient;
import com.bravonex.app.iab.factory.IabApiFactory;
import com.bravonex.app.iab.Purchase;
import com.bravonex.app.resources.background.BackgroundResourceManager;
import com.bravonex.app.resources.sticker.StickerResourceManager;
import com.bravonex.app.watermark.data.WatermarkRepository;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.config.Logger;
import com.bravonex.baselib.event.PurchaseStateBus;
import com.bravonex.baselib.prefs.AppPrefs;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.PackGridResourceInfo;
import com.bravonex.baselib.resources.ResourceStateUtils;
import com.bravonex.cloudlib.sns.SnsUtils;
import com.bravonex.cloudlib.template.TemplateManager;
import com.bravonex.imagelib.resources.filter.FilterResourceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

public class PurchaseStatusLiveData extends LiveData<PurchaseState> {
    /**
     * Registration happens in the constructor, so the singleton starts listening for logins as
     * soon as getInstance is first called.
     */
    public PurchaseStatusLiveData() {
        registerLoginReceiver();
    }

    /**
     * JSON shape stored under the PG_POINT_PURCHASED_LIST_VIA_UID preference: product ids recorded
     * for one user id, read back only when that id equals the current uid.
     */
    private static class PurchasedCache{
        @SerializedName("userId")
        long userId;
        @SerializedName("purchasedItems")
        ArrayList<String> purchasedItems;
    }

    /**
     * Holder idiom: INSTANCE is built the first time getInstance touches this class, and JVM class
     * initialization runs that only once even under concurrent calls.
     */
    private static class InstanceHolder {
        static final PurchaseStatusLiveData INSTANCE;

        static {
            INSTANCE = new PurchaseStatusLiveData();
        }
    }

    /** The purchase state last worked out (what the store's rows and dialogs are locked by). */
    public PurchaseState getPurchaseState() {
        return purchaseInfo;
    }

    public static PurchaseStatusLiveData getInstance(){
        return InstanceHolder.INSTANCE;
    }

    /**
     * Fills the ResourceManager handler slots that processDeleteAction looks up by material type:
     * type 1 → slot 0 (stickers), 2 → slot 1 (backgrounds), 3 → slot 2 (filters), 4 → slot 3
     * (templates). This runs on every query, and re-putting the same keys just overwrites them.
     */
    private void registerResourceLoaders(){
        ResourceManager.getInstance().registerHandler(1,
                BackgroundResourceManager.getInstance());
        ResourceManager.getInstance().registerHandler(2,
                FilterResourceManager.getInstance());

        ResourceManager.getInstance().registerHandler(3,
                TemplateManager.getInstance());
        ResourceManager.getInstance().registerHandler(0,
                StickerResourceManager.getInstance());
    }

    /**
     * Marker error that the error consumer checks for, together with NullResultException, to set
     * hasPurchase to false before republishing the previous state.
     */
    private class NotPurchasedException extends RuntimeException{

    }

    private class NullResultException extends RuntimeException{
    }

    private final int defaultState = 1;
    /**
     * Last published state. It is replaced wholesale on success and re-posted with only its
     * enabled flag updated on error. It is volatile because getPurchaseState may read it off the
     * main thread.
     */
    private volatile PurchaseState purchaseInfo = new PurchaseState();
    /**
     * Set to true by each successful query and to false by the two marker errors; any other error
     * leaves it as it was.
     */
    private volatile boolean hasPurchase;

    /**
     * Raw premium info for observers that need trial or subscription details. It is posted from
     * the computation thread, hence postValue.
     */
    private MutableLiveData<PremiumPayInfo> purchaseStatus = new MutableLiveData();

    private volatile Disposable disposable;
    private volatile BillingClient billingClient;
    /**
     * True from the start of a query until its error or completion handler runs. The test-and-set
     * is guarded by synchronized(this) in queryPurchases.
     */
    private volatile boolean isChecking;
    /**
     * Holds at most 5 deferred rechecks. add on a full queue throws IllegalStateException, which
     * queryPurchases swallows, so requests beyond five are dropped.
     */
    private ArrayBlockingQueue<RecheckRequest> pendingRechecks = new ArrayBlockingQueue(5);

    @Override
    protected void onActive() {
        super.onActive();
        try{
            // Re-queries whenever the LiveData gets its first active observer. If starting the
            // query throws synchronously, the client is dropped so that the next query builds a
            // fresh one.
            checkPurchase("onactive");
        }catch (Exception e) {
            disposeBillingClient();
        }
    }

    @Override
    protected void onInactive() {
        super.onInactive();
    }

    public MutableLiveData<PremiumPayInfo> getPurchaseStatus(){
        return purchaseStatus;
    }

    /**
     * The from tag is not used; every path ends in queryPurchases.
     */
    public void checkPurchase(String from){
        queryPurchases();
    }

    public void queryPurchases(){
        // Only the flag check is synchronized. While a query is running, this request is queued
        // instead, and recheckIfPending replays it when that query ends.
        synchronized (this){
            if (isChecking) {
                try {
                    pendingRechecks.add(new RecheckRequest(1));
                } catch (IllegalStateException ignore){}
                return;
            }
            isChecking = true;
        }

        // Built lazily, and rebuilt after disposeBillingClient has set the field to null.
        if (billingClient == null) {
            billingClient = new IabApiFactory().create();
        }

        // subscribeOn makes startSetup run on the main thread. Inventory work and resource merging
        // move to the computation scheduler, and results come back to the main thread so that
        // setValue can be used.
        disposable = createBillingObservable(billingClient)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.computation())
                .map(new Function<IabResult, PurchaseInventory>() {
                    @Override
                    public PurchaseInventory apply(IabResult result) throws Exception {
                        registerResourceLoaders();
                        if (!result.isSuccess()) {
                            disposeBillingClient();
                            Exceptions.throwIfFatal(new NotPurchasedException());
                            return new PurchaseInventory();
                        }

                        // Asks for SKU details as well. This returns null only if the client was
                        // disposed in the meantime (see queryPurchaseResult).
                        PurchaseInventory inventory = queryPurchaseResult(true);
                        if (inventory == null){
                            Exceptions.throwIfFatal(new NullResultException());
                        }
                        return inventory;
                    }
                })
                .flatMap(new Function<PurchaseInventory, Observable<PurchaseState>>() {
                    @Override
                    public Observable<PurchaseState> apply(PurchaseInventory inventory) throws Exception {
                        // Premium state and messaging topics are stored before the resource merge,
                        // so they are updated even if the merge later fails.
                        PremiumPayInfo premiumInfo = PremiumService.getInstance().getPremiumPayInfo(inventory);
                        updatePremiumState(premiumInfo);
                        Logger.debug("Purchase info unsubscribedWithinFreetrialPeriod "+ premiumInfo.isUnsubscribedWithinFreeTrialPeriod());
                        Logger.debug("Purchase info isWithinFreetrialPeriod "+ premiumInfo.isWithinFreeTrialPeriod());
                        purchaseStatus.postValue(premiumInfo);

                        return combineWithProducts(inventory, premiumInfo);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<PurchaseState>() {
                    @Override
                    public void accept(PurchaseState state) throws Exception {
                        // onNext runs once per query because setup emits a single result.
                        // isChecking stays true until the completion action resets it.
                        hasPurchase = true;
                        // The outgoing state gets its enabled flag before it is replaced by the
                        // new one.
                        purchaseInfo.setEnabled(hasPurchase);
                        purchaseInfo = state;
                        setValue(state);
                        PurchaseStateBus.getInstance().post(state);
                        updateWatermark();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Only the two marker errors clear hasPurchase. Other failures republish
                        // the previous state with the flag it already had.
                        if (throwable instanceof NotPurchasedException) {
                            hasPurchase = false;
                        }else if (throwable instanceof NullResultException){
                            hasPurchase = false;
                        }

                        disposeBillingClient();
                        purchaseInfo.setEnabled(hasPurchase);
                        postValue(purchaseInfo);

                        PurchaseStateBus.getInstance().post(purchaseInfo);

                        updateWatermark();
                        // Reset before replaying, so the recheck's own checkPurchase is not queued
                        // again.
                        isChecking = false;
                        recheckIfPending();
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        // Normal end of a query: the client is released and one queued recheck, if
                        // any, is started.
                        disposeBillingClient();
                        updateWatermark();
                        isChecking = false;
                        recheckIfPending();
                    }
                });

    }

    /**
     * Only non-premium users get their watermark data persisted and reset.
     */
    private void updateWatermark() {
        if (!IabUtils.isPremiumUser()){
            WatermarkRepository.INSTANCE.persistAndReset();
        }
    }

    /**
     * Derives a state code from the premium info, compares it with the code stored last time,
     * moves the device between messaging topics and stores the new code. When the info is not
     * available it returns at once and the stored code is left untouched.
     */
    private void updatePremiumState(PremiumPayInfo info){
        if (!info.isAvailable()){
            return;
        }

        int newPremiumState = 4;

        boolean recordPurchase = true;
        String price = "";
        // Any subscription, current or past, takes precedence over one-off purchases. Within it
        // the checks run in order: unsubscribed within trial → 3, within trial → 2, expired → 5,
        // else 4.
        if (info.hasCurrentSubscription() || info.hasPastSubscription()){
            if (info.isUnsubscribedWithinFreeTrialPeriod()){
                newPremiumState = 3;
            }else if (info.isWithinFreeTrialPeriod()){
                newPremiumState = 2;
            }else if (info.isSubscriptionExpired()){
                newPremiumState = 5;
            }else{
                newPremiumState = 4;
            }
            price = info.getSubscription() == null? "" : info.getSubscription().getSku();
            // The purchase is reported only when there is no past subscription.
            recordPurchase = !info.hasPastSubscription();
            if (recordPurchase) {
                info.reportPurchase();
            }
        } else {

            // Without a subscription, a lifetime purchase is checked before an annual one, and
            // expiry of either gives 5, otherwise 4. With neither purchase the code is 4.
            if (info.hasLifetimePurchase()){
                if (info.isLifetimeExpired()){
                    newPremiumState = 5;
                }else {
                    newPremiumState = 4;
                }
                price = "com.gallevio.photogrid.remove_ad_lifelong";
            }else if (info.hasAnnualPurchase()){
                price = "com.gallevio.photogrid.remove_ad_year";
                if (info.isAnnualExpired()){
                    newPremiumState = 5;
                }else{
                    newPremiumState = 4;
                }
            }else{
                newPremiumState = 4;
            }
        }

        // situation encodes the move from the stored code to the new one. For example, stored 2 →
        // new 3 gives 1, stored 2 → new 4 gives 3, and stored 5 → new 4 gives 2. Any pair not
        // listed stays 0.
        int lastPremiumState = AppPrefs.getInstance().getBecamePremiumState();
        int situation = 0;
        switch (lastPremiumState){
            case 1:
                if (newPremiumState == 4){
                    situation = 3;
                }
                break;
            case 2:
                if (newPremiumState == 3){
                    situation = 1;
                }else if (newPremiumState == 4){
                    situation = 3;
                }
                break;
            case 3:
                if (newPremiumState == 2){
                    situation = 2;
                }
                break;
            case 4:
                if (newPremiumState == 5){
                    situation = 1;
                }
                break;
            case 5:
                if (newPremiumState == 4){
                    situation = 2;
                }
                break;
        }


        // Code 2 changes no topics. Code 4 leaves both drop topics, while codes 3 and 5 leave the
        // premium topic.
        switch (newPremiumState){
            case 5:
                FirebaseMessaging.getInstance().subscribeToTopic("android_premium_drop");
                FirebaseMessaging.getInstance().unsubscribeFromTopic("android_is_premium");
                break;
            case 4:
                FirebaseMessaging.getInstance().subscribeToTopic("android_is_premium");
                FirebaseMessaging.getInstance().unsubscribeFromTopic("android_trial_drop");

                FirebaseMessaging.getInstance().unsubscribeFromTopic("android_premium_drop");
                break;
            case 3:
                FirebaseMessaging.getInstance().subscribeToTopic("android_trial_drop");
                FirebaseMessaging.getInstance().unsubscribeFromTopic("android_is_premium");
                break;
        }


        // Stored so that the next call computes situation against this code.
        AppPrefs.getInstance().setBecamePremiumState(newPremiumState);

        if (!TextUtils.isEmpty(price)){
            if (situation == 3){
                new HashMap<String, String>().put("sku", price);
            }
        }
    }

    /**
     * Wraps the callback-style startSetup in an Observable so that the setup result enters the Rx
     * chain. Setup starts on subscription, not when this method is called.
     */
    private Observable<IabResult> createBillingObservable(final BillingClient client) {
        return Observable.create(
                new ObservableOnSubscribe<IabResult>(){
                    @Override
                    public void subscribe(ObservableEmitter<IabResult> emitter) throws Exception {
                        queryBilling(client, emitter);
                    }
                });
    }

    private static void queryBilling(final BillingClient helper,
                                     final ObservableEmitter emitter) throws Exception {
            helper.startSetup(result -> PurchaseStatusLiveData.emitResult(emitter, result));
    }

    /**
     * Emits the single setup result and then completes. If the subscriber has already disposed,
     * the late callback is dropped.
     */
    private static void emitResult(ObservableEmitter emitter, IabResult result) {
        if (emitter != null && !emitter.isDisposed()){
            emitter.onNext(result);
            emitter.onComplete();
        }
    }

    /**
     * zip pairs the single inventory with the single resource list, so exactly one PurchaseState
     * comes out. The resource list is read when this is called, on the computation thread inside
     * flatMap.
     */
    private Observable<PurchaseState> combineWithProducts(PurchaseInventory inventory, final PremiumPayInfo info) {
        return Observable.zip(Observable.just(inventory), getResourceListObservable(),
                new BiFunction<PurchaseInventory, List, PurchaseState>() {
                    @Override
                    public PurchaseState apply(PurchaseInventory inv, List resources) throws Exception {
                        return buildPurchaseInfo(info, inv, resources);
                    }
                });
    }

    /**
     * Builds a SKU-keyed state in three steps: holders from the inventory, label-only holders from
     * the per-user cache, then one pass over all resources. Example: inventory holds A, the cache
     * holds B, resources carry A, B and C. A gets its purchase and counts as owned if it is a
     * pack, B gets a label and is cached again, and C lands in the invalid set and is queued for
     * deletion for a non-premium user.
     */
    private PurchaseState buildPurchaseInfo(PremiumPayInfo premiumInfo, PurchaseInventory inventory, List filterGroups)
            throws Exception {
        HashMap<String, PurchaseHolder> mergedInfo = new HashMap<>();
        HashSet<String> ownedList = new HashSet<>();
        PurchaseState purchaseState = new PurchaseState();
        purchaseState.setListener(premiumInfo);

        Set<String> invalidProductIds = new HashSet<>();

        ArrayList<String> purchasedList = null;

        Gson gson = new Gson();

        // Null entries are skipped, and a later purchase with the same SKU replaces the earlier
        // holder.
        for (Purchase purchase : inventory.getAllPurchases()){
            if (purchase != null) {
                PurchaseHolder purchaseHolder = new PurchaseHolder();
                purchaseHolder.setPurchase(purchase);
                mergedInfo.put(purchase.getSku(), purchaseHolder);
            }
        }

        purchaseState.setPurchaseHolders(mergedInfo);

        // The cache is used only when needsRelogin is true and the stored user id matches.
        // Unreadable JSON is ignored and leaves cache null.
        if (SnsUtils.needsRelogin(TheApplication.getAppContext())){
            long uId = SnsUtils.getUid();
            String history = AppPrefs.getInstance().getString("PG_POINT_PURCHASED_LIST_VIA_UID", "");

            PurchasedCache cache = null;
            try {
                cache = gson.fromJson(history, PurchasedCache.class);
            }catch (Exception ignored){

            }

            if (cache != null && cache.userId == uId){
                purchasedList = cache.purchasedItems;
            }
        }

        if (purchasedList != null) {
            // Cached SKUs get a label even without an inventory purchase. An existing holder is
            // reused so that its purchase stays attached.
            for (String skuNotInInventory : purchasedList){
                PurchaseHolder holder = new PurchaseHolder();
                if (mergedInfo.containsKey(skuNotInInventory)){
                    holder = mergedInfo.get(skuNotInInventory);
                }
                PurchaseHolder.PurchaseLabel purchaseLabel = new PurchaseHolder.PurchaseLabel();
                purchaseLabel.setName(skuNotInInventory);
                holder.setListener(purchaseLabel);
                mergedInfo.put(skuNotInInventory, holder);
            }
        }

        // This is the caller's list, a fresh one from getAllResources, and it is extended in place
        // with product-type layout packs.
        List<BaseResourcesInfo> newestInfo = filterGroups;
        HashMap<String, GridItemInfo> packageTemp = LayoutResourcesViewModel.instance.getPackages();

        if (newestInfo == null) {
            newestInfo = new ArrayList<>();
        }

        Iterator temp = packageTemp.values().iterator();
        // The outer loop body runs once, since both branches below return.
        while(true){
            while(temp.hasNext()) {
                GridItemInfo pack = (GridItemInfo)temp.next();
                PackGridResourceInfo resource = new PackGridResourceInfo(pack);
                if (ResourceStateUtils.isProductType(resource)){
                    newestInfo.add(resource);
                }
            }

            if (newestInfo != null && newestInfo.size() != 0) {
                ArrayList<String> purchasedRemote = new ArrayList();

                BaseResourcesInfo info;
                PurchaseHolder purchaseHolder;
                // Each resource with a product id takes exactly one branch: inventory purchase
                // first, then cached label, otherwise invalid. Resources without a product id are
                // ignored.
                for (Iterator iterator = newestInfo.iterator(); iterator.hasNext();) {
                    info = (BaseResourcesInfo) iterator.next();

                    if (!TextUtils.isEmpty(info.product_id)) {
                        purchaseHolder = new PurchaseHolder();
                        if (mergedInfo.containsKey(info.product_id)) {
                            purchaseHolder = mergedInfo.get(info.product_id);
                        }

                        Purchase purchase = null;
                        if (inventory.hasPurchase(info.product_id)) {
                            purchase = inventory.getPurchase(info.product_id);
                        }

                        if (purchase != null) {
                            info.downLoadTime = purchase.getPurchaseTime();
                            purchaseHolder.setPurchase(purchase);
                            mergedInfo.put(info.product_id, purchaseHolder);
                            // Only layout packs are added to the owned SKUs.
                            if (info instanceof PackGridResourceInfo) {
                                PackGridResourceInfo packInfo = (PackGridResourceInfo) info;
                                ownedList.add(packInfo.product_id);
                            }
                        } else if (purchasedList != null && purchasedList.contains(info.product_id)) {
                            PurchaseHolder.PurchaseLabel purchaseLabel = new PurchaseHolder.PurchaseLabel();
                            purchaseLabel.setName(info.product_id);
                            purchaseHolder.setListener(purchaseLabel);
                            mergedInfo.put(info.product_id, purchaseHolder);
                            // purchasedRemote keeps only the cached ids that matched a resource,
                            // so the cache written below can shrink.
                            purchasedRemote.add(info.product_id);
                        } else {
                            invalidProductIds.add(info.product_id);
                            info.getValueType();
                        }
                    }
                }

                purchaseState.setPurchaseHolders(mergedInfo);
                purchaseState.setOwnedSkus(ownedList);
                purchaseState.setSkus(invalidProductIds);
                purchaseState.setListener(premiumInfo);

                // Rewritten under the current uid, which replaces any entry stored for another
                // user.
                if (SnsUtils.needsRelogin(TheApplication.getAppContext())){
                    long uId = SnsUtils.getUid();
                    PurchasedCache toCache = new PurchasedCache();
                    toCache.userId = uId;
                    toCache.purchasedItems = purchasedRemote;
                    try {
                        String history = gson.toJson(toCache);
                        AppPrefs.getInstance().putString("PG_POINT_PURCHASED_LIST_VIA_UID", history);
                    }catch (Exception ignored){

                    }
                }

                // The full resource list is re-read here rather than newestInfo, so the packs
                // added above are not part of it. ResourceManager filters it by invalidProductIds.
                if (!premiumInfo.isPremium()) {
                    // not premium: delete the resources whose products are not purchased
                    ResourceManager.getInstance().submitDeleteRequest(ResourceUtils.getAllResources(), invalidProductIds);
                }

                return purchaseState;
            }

            // Reached with no resources and no packs. The state then holds only inventory and
            // cached holders, and neither the cache nor deletions are touched.
            return purchaseState;
        }

    }

    /**
     * Takes one queued request per finished query, so several queued requests run one after
     * another.
     */
    private void recheckIfPending(){
        RecheckRequest pendingTask = pendingRechecks.poll();
        if (pendingTask != null){
            if (pendingTask.getType() == 1){
                checkPurchase("recheck");
            }
        }
    }

    /**
     * Returns null once disposeBillingClient has cleared the client.
     */
    private PurchaseInventory queryPurchaseResult(boolean withSkuDetail) {
        return billingClient == null? null :billingClient.queryInventory(withSkuDetail,
                null, null);
    }

    private class RecheckRequest{

        private int type;
        RecheckRequest(int type){
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Observable.just evaluates getAllResources when this method is called, not on subscription.
     */
    private Observable<List<BaseResourcesInfo>> getResourceListObservable(){
        return Observable.<List<BaseResourcesInfo>>just(ResourceUtils.getAllResources());
    }

    /**
     * Re-queries purchases after each login success, except when the login came from either of the
     * two re-login pages.
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action_login_success".equals(action)) {
                String fromPage = intent.getStringExtra("extra_string_from_page");
                // 從雲端刪除，重新登入，不觸發IAB查詢
                if (!TextUtils.isEmpty(fromPage)) {
                    if (fromPage.equals("delete_account_login_again_page")
                            || fromPage.equals("download_account_login_again_page")) {
                        return;
                    }
                }
                checkPurchase("pg login");
            }
        }
    };

    /**
     * Uses the application context with a local broadcast manager, so only in-process broadcasts
     * reach the receiver.
     */
    private void registerLoginReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_login_success");
        LocalBroadcastManager.getInstance(TheApplication.getAppContext())
                .registerReceiver(loginReceiver, intentFilter);
    }

    /**
     * Setting the field to null makes the next queryPurchases build a new client.
     */
    private void disposeBillingClient(){
        if (billingClient != null) {
            billingClient.dispose();
            billingClient = null;
        }
    }
}
