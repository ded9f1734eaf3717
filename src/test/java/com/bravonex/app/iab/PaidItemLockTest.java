/*
 * Checks when a paid sticker item is usable. Each test builds a fresh locked paid item, has a
 * billing client from IabApiFactory query the pack, applies the reported inventory to the item and
 * asks ResourceStateUtils for the result. Purchases are set on PlayBillingService first and
 * cleared after each test.
 */
package com.bravonex.app.iab;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.PlayBillingService;
import com.bravonex.app.iab.factory.IabApiFactory;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceStateUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** Locks: a paid item stays locked until Play reports it bought or the user holds premium. */
@RunWith(RobolectricTestRunner.class)
public class PaidItemLockTest {
    /**
     * This id is put on the item and is also the only id queried.
     */
    private static final String PACK = "com.bravonex.sticker.pack1";

    @After
    public void tearDown() {
        // Cleared so that one test's purchase cannot unlock the next test's item.
        PlayBillingService.reset();
    }

    private static BaseResourcesInfo paidItem() {
        // The storage methods return empty or false values, so the item needs nothing on disk.
        BaseResourcesInfo info = new BaseResourcesInfo(BaseResourcesInfo.RESOURCE_KIND_STICKER) {
            @Override public String getDecompressedPath() { return ""; }
            @Override public String getSavePath() { return ""; }
            @Override public int confirmArchiveValid(boolean realTime) { return 0; }
            @Override public boolean addLocalResourceInfo() { return false; }
            @Override public boolean deleteResourceInfo() { return false; }
            @Override public boolean isDownloadedToLocal() { return false; }
            @Override public String getResourceDownloadPath() { return ""; }
        };
        info.product_id = PACK;
        // The item starts paid and locked, so only the billing answer can change it.
        info.setValueType(BaseResourcesInfo.VALUETYPE_PAID);
        info.setLockState(BaseResourcesInfo.RESOURCE_LOCKED_WITH_MONEY);
        return info;
    }

    /** Applies what Play reports to the item; true when the user may use it. */
    private static boolean usable(BaseResourcesInfo item) {
        BillingClient client = new IabApiFactory().create();
        // The setup result is ignored.
        client.startSetup(result -> { });
        PurchaseInventory inv = client.queryInventory(true, Collections.singletonList(PACK), null);
        ResourceStateUtils.applyIabState(inv, null, Collections.singletonList(item));
        return ResourceStateUtils.isLockedForUser(item, null, PremiumService.getInstance().getPayInfo());
    }

    @Test
    public void unpaidUserKeepsPaidItemLocked() {
        // With no purchase set, the item stays unusable and still reports locked.
        BaseResourcesInfo item = paidItem();
        assertFalse(usable(item));
        assertTrue(ResourceStateUtils.isLocked(item));
    }

    @Test
    public void boughtItemUnlocks() {
        PlayBillingService.setPurchase("inapp", PACK, System.currentTimeMillis(), false);
        assertTrue(usable(paidItem()));
    }

    @Test
    public void premiumSubscriptionUnlocksPaidItem() {
        // This sku differs from PACK, so the item unlocks through premium and not through owning
        // the pack.
        PlayBillingService.setPurchase("subs", "com.collagemaker.app.annual", System.currentTimeMillis(), true);
        assertTrue(usable(paidItem()));
    }
}
