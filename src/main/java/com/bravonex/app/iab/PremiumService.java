package com.bravonex.app.iab;

import android.text.TextUtils;

import com.bravonex.app.iab.factory.IabApiFactory;
import com.bravonex.app.iab.model.IabPurchase;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.config.Logger;
import com.bravonex.baselib.prefs.AppPrefs;
import com.bravonex.baselib.prefs.PremiumPrefs;
import com.bravonex.baselib.sns.data.response.iab.IabValidateSubscribeResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the user's current pay info, worked out from the purchases that the billing service
 * reports, and restores the stored premium state from them: a reported subscription is validated
 * by the app server, whose answer decides premium; with no paid purchase reported, premium ends.
 */
public class PremiumService {
    static final String LIFETIME_SKU = "com.gallevio.photogrid.remove_ad_lifelong";
    static final String ANNUAL_SKU = "com.gallevio.photogrid.remove_ad_year";
    private static final long DAY = 24 * 3600_000L;

    private static final PremiumService INSTANCE = new PremiumService();

    private volatile PurchaseInventory inventory;
    private volatile PremiumPayInfo payInfo = new PremiumPayInfo(null);

    public static PremiumService getInstance() {
        return INSTANCE;
    }

    public static PremiumService getIns() {
        return INSTANCE;
    }

    /** Keeps the inventory's pay info as the current one and restores the stored premium state. */
    public PremiumPayInfo getPremiumPayInfo(PurchaseInventory inventory) {
        setInventory(inventory);
        PremiumPayInfo info = payInfo;
        if (info.isValid()) {
            restore(info);
        }
        return info;
    }

    public PremiumPayInfo getPremiumPayInfo() {
        return payInfo;
    }

    public PremiumPayInfo getPayInfo() {
        return payInfo;
    }

    /** The purchase that downloads of paid materials are validated with: the premium one. */
    public Purchase getPurchase() {
        return getPremiumPurchase();
    }

    public Purchase getResourceItem() {
        return getPremiumPurchase();
    }

    /** The premium subscription the user holds, or null. */
    public Purchase getPremiumPurchase() {
        return payInfo.getSubscription();
    }

    /** Takes a fresh inventory from a query. */
    public void updateInventory(PurchaseInventory inventory) {
        setInventory(inventory);
    }

    public void setInventory(PurchaseInventory inventory) {
        this.inventory = inventory;
        payInfo = new PremiumPayInfo(inventory);
    }

    /** A purchase that just went through joins the inventory. */
    public synchronized void onPurchase(Purchase purchase) {
        PurchaseInventory inv = inventory != null ? inventory : new PurchaseInventory();
        inv.addPurchase(purchase);
        setInventory(inv);
    }

    public void addPurchase(IabPurchase purchase) {
        if (purchase instanceof Purchase) {
            onPurchase((Purchase) purchase);
        }
    }

    /** Blocking: asks the app server about the subscription, and stores what it answers. */
    private void restore(PremiumPayInfo info) {
        Purchase subscription = info.getSubscription();
        if (subscription == null) {
            if (!info.isPremium()) {
                IabUtils.setCommonRoleRules();
            }
            return;
        }
        IabValidateSubscribeResponse response;
        try {
            IabApi api = new IabApiFactory().create(TheApplication.getAppContext());
            response = api.updateSubscribe(subscription.getPurchaseData(), subscription.getSignature()).blockingFirst();
        } catch (RuntimeException e) {
            // offline or server error: the stored state stays as it is
            Logger.warn("subscription not validated: " + e);
            return;
        }
        if (response.getCode() == null || response.getCode() != 0 || response.getData() == null
                || response.getData().getExpiryTime() < System.currentTimeMillis()) {
            IabUtils.setCommonRoleRules();
            return;
        }
        String sku = subscription.getSku();
        boolean monthly = IabUtils.isMonthlySubscription(sku);
        IabUtils.setIabPremiumMonthResult(monthly ? IabUtils.RESULT_PREMIUM_SUCCESS : IabUtils.RESULT_FAILED);
        IabUtils.setIabPremiumYearResult(monthly ? IabUtils.RESULT_FAILED : IabUtils.RESULT_PREMIUM_SUCCESS);
        IabUtils.setPremiumRoleRules();
        PremiumPrefs.INSTANCE.setMemberPlanName(sku);
        PremiumPrefs.INSTANCE.setMemberPlanDueDate(new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(new Date(response.getData().getExpiryTime())));
    }

    /** What the user has paid for, as the billing service's inventory shows it. */
    public static class PremiumPayInfo {
        private final PurchaseInventory inventory;
        private final Purchase subscription;
        private final int trialDays;

        PremiumPayInfo(PurchaseInventory inventory) {
            this.inventory = inventory;
            Purchase sub = null;
            if (inventory != null) {
                sub = IabUtils.getAnyMonthPremiumPurchase(inventory);
                if (sub == null) {
                    sub = IabUtils.getAnyYearPremiumPurchase(inventory);
                }
            }
            subscription = sub;
            SkuDetails details = sub == null ? null : inventory.getSubscription(sub.getSku());
            trialDays = details == null ? -1 : details.getFreeTrialDays();
        }

        /** Premium pay info is there: a premium purchase was read (the premium state is worked out from it). */
        public boolean isAvailable() {
            return hasPremium();
        }

        /** Billing answered: the inventory was read. */
        public boolean isValid() {
            return inventory != null;
        }

        public boolean hasPayInfo() {
            return isValid();
        }

        public Purchase getSubscription() {
            return subscription;
        }

        /** A subscription that renews. */
        public boolean hasCurrentSubscription() {
            return subscription != null && subscription.isAutoRenewing();
        }

        /** A subscription that was canceled and runs to the end of its paid period. */
        public boolean hasPastSubscription() {
            return subscription != null && !subscription.isAutoRenewing();
        }

        /** Premium is held: a renewing subscription, a lifetime purchase or a running annual one. */
        public boolean isVip() {
            return hasCurrentSubscription() || (hasLifetimePurchase() && !isLifetimeExpired())
                    || (hasAnnualPurchase() && !isAnnualExpired());
        }

        public boolean isWithinFreeTrialPeriod() {
            return subscription != null && trialDays > 0
                    && System.currentTimeMillis() < subscription.getPurchaseTime() + trialDays * DAY;
        }

        public boolean isUnsubscribedWithinFreeTrialPeriod() {
            return isWithinFreeTrialPeriod() && !subscription.isAutoRenewing();
        }

        public boolean isSubscriptionExpired() {
            return subscription != null && subscription.getPurchaseState() != 0;
        }

        private Purchase purchase(String sku) {
            return inventory == null ? null : inventory.getPurchase(sku);
        }

        public boolean hasLifetimePurchase() {
            return purchase(LIFETIME_SKU) != null;
        }

        public boolean isLifetimeExpired() {
            Purchase p = purchase(LIFETIME_SKU);
            return p != null && p.getPurchaseState() != 0;
        }

        public boolean hasAnnualPurchase() {
            return purchase(ANNUAL_SKU) != null;
        }

        public boolean isAnnualExpired() {
            Purchase p = purchase(ANNUAL_SKU);
            return p != null && (p.getPurchaseState() != 0
                    || System.currentTimeMillis() > p.getPurchaseTime() + 365 * DAY);
        }

        public boolean isPremium() {
            return (subscription != null && !isSubscriptionExpired())
                    || (hasLifetimePurchase() && !isLifetimeExpired())
                    || (hasAnnualPurchase() && !isAnnualExpired());
        }

        /** No points are sold here: nobody pays with them. */
        public boolean isPayByPoint() {
            return false;
        }

        /** Billing answers and the user is not premium, so a paid item has to be bought. */
        public boolean isPayRequired() {
            return isValid() && !isPremium();
        }

        /** No inventory was read yet. */
        public boolean needsRefresh() {
            return !isValid();
        }

        /** Reads the user's purchases from Play billing into the service's pay info. */
        public void refresh() {
            com.bravonex.app.iab.client.IabHelper helper = new BillingClient();
            final boolean[] ready = new boolean[1];
            helper.startSetup(result -> ready[0] = result.isSuccess());
            if (ready[0]) {
                PremiumService.getInstance().setInventory(helper.queryInventory(false, null, null));
            }
            helper.dispose();
        }

        /** Premium was bought (it may have run out). */
        public boolean hasPremium() {
            return subscription != null || hasLifetimePurchase() || hasAnnualPurchase();
        }

        public boolean isPremiumActive() {
            return isPremium();
        }

        public boolean isSubscribed() {
            return hasCurrentSubscription();
        }

        public boolean isPaidUser() {
            return isPremium();
        }

        public boolean isPremiumEnabled() {
            return isPremium();
        }

        /** Paid once and no longer premium. */
        public boolean isExpired() {
            return !isPremium() && (subscription != null || hasLifetimePurchase() || hasAnnualPurchase());
        }

        /** Records which monthly plan the user took. */
        public void reportPurchase() {
            if (subscription == null || !IabUtils.isMonthlySubscription(subscription.getSku())) {
                return;
            }
            if (TextUtils.equals(subscription.getSku(), "com.gallevio.photogrid.join_premium_intro_monthly_399")) {
                AppPrefs.getInstance().markHasMonthlyIntroPremium();
            } else {
                AppPrefs.getInstance().markHasMonthlyPremium();
            }
        }
    }

    /** Whether Play billing answers on this device, asked fresh each time. */
    public BillingState getBillingState() {
        boolean supported = com.android.vending.billing.PlayBillingService.isBillingSupported(
                com.bravonex.app.iab.client.IabHelper.ITEM_TYPE_SUBS) == IabResult.OK;
        return new BillingState(supported);
    }

    /** Billing availability: supported on the device, and ready to take purchases. */
    public static class BillingState {
        private final boolean supported;

        BillingState(boolean supported) {
            this.supported = supported;
        }

        public boolean isSupported() {
            return supported;
        }

        public boolean isReady() {
            return supported;
        }
    }
}
