package com.bravonex.app.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.android.vending.billing.PlayBillingService;
import com.bravonex.app.R;
import com.bravonex.app.release.EditorActivity;
import com.bravonex.app.release.EditorJobsTest;
import com.bravonex.app.resources.PurchaseStatusLiveData;
import com.bravonex.baselib.prefs.AppPrefs;
import com.bravonex.baselib.prefs.PremiumPrefs;
import com.bravonex.baselib.purchase.PurchasedMaterialLiveData;
import com.bravonex.app.iab.factory.IabApiFactory;
import com.bravonex.stub.server.AppServer;
import com.bravonex.stub.shadows.ShadowFirebaseMessaging;
import com.bravonex.testing.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Restore: the purchases that Play's billing service reports are validated by the app server
 * through InAppBillingClient, and the server's answer decides the stored premium state; a forged
 * receipt or no purchase ends premium.
 */
@RunWith(RobolectricTestRunner.class)
public class RestorePurchaseTest {
    private static final String MONTHLY = "com.collagemaker.app.monthly";
    private static final long DAY = 24 * 3600_000L;
    private EditorActivity editor;

    @Before
    public void setUp() throws Exception {
        PurchaseChecks.settle(); // an earlier test's check would send one more request
        PurchaseChecks.fresh();
        ShadowFirebaseMessaging.reset(); // Robolectric runs no resetter of a shadow set in robolectric.properties: earlier tests' topics stay
        // a device has an Android id, which the signed requests carry; Robolectric's has none
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.ANDROID_ID, "0123456789abcdef");
    }

    @After
    public void tearDown() throws Exception {
        PurchaseChecks.settle();
        PlayBillingService.reset();
        // the panel's receiver is on the process-wide application: no later test's broadcasts reach it
        if (editor != null) {
            editor.closeFragment("StickerView");
        }
    }

    private static PurchaseInventory inventory() {
        BillingClient client = new IabApiFactory().create();
        client.startSetup(result -> assertTrue(result.isSuccess()));
        return client.queryInventory(true, null, null);
    }

    /** From the app's start: the editor's sticker panel follows the purchase state, which checks the purchases. */
    @Test
    public void reportedSubscriptionValidatedByServerMakesPremium() throws Exception {
        long bought = System.currentTimeMillis() - 3 * DAY;
        PlayBillingService.setPurchase("subs", MONTHLY, bought, true);
        int before = AppServer.requests("/v1/pay/updateSubscribe").size();
        editor = EditorJobsTest.openEditor();
        assertFalse(IabUtils.isPremiumUser());

        editor.findViewById(R.id.editor_menu).findViewWithTag("sticker").performClick();
        StandIn.await(() -> !PremiumPrefs.INSTANCE.getMemberPlanDueDate().isEmpty());
        assertEquals(MONTHLY, PremiumPrefs.INSTANCE.getMemberPlanName());
        assertEquals(before + 1, AppServer.requests("/v1/pay/updateSubscribe").size());
        assertTrue(IabUtils.isPremiumUser());
        assertEquals(IabUtils.RESULT_PREMIUM_SUCCESS, IabUtils.getIabPremiumMonthResult());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(bought + 30 * DAY)),
                PremiumPrefs.INSTANCE.getMemberPlanDueDate());
        // the material lists (layouts, watermarks) watch the state the check handed on
        StandIn.await(() -> PurchasedMaterialLiveData.getPurchasedMaterialLiveData().getValue() != null
                && PurchasedMaterialLiveData.getPurchasedMaterialLiveData().getValue() == PurchaseStatusLiveData.getInstance().getValue());
    }

    /** An unpaid user's purchase check (the sticker panel's) leaves the premium state and the members' push topic alone. */
    @Test
    public void noPurchaseLeavesThePremiumStateAndTopic() throws Exception {
        editor = EditorJobsTest.openEditor();
        Object before = PurchaseStatusLiveData.getInstance().getValue();
        editor.findViewById(R.id.editor_menu).findViewWithTag("sticker").performClick();
        StandIn.await(() -> PurchaseStatusLiveData.getInstance().getValue() != before); // checked
        assertEquals(0, AppPrefs.getInstance().getBecamePremiumState());
        assertFalse(ShadowFirebaseMessaging.getTopics().contains("android_is_premium"));
    }

    @Test
    public void forgedReceiptIsRefusedAndPremiumEnds() throws Exception {
        IabUtils.setPremiumRoleRules();
        PurchaseInventory forged = new PurchaseInventory();
        forged.addPurchase(new Purchase("subs", "{\"productId\":\"" + MONTHLY + "\",\"purchaseState\":0,"
                + "\"purchaseTime\":" + System.currentTimeMillis() + ",\"autoRenewing\":true}", "forged"));

        assertTrue(PremiumService.getInstance().getPremiumPayInfo(forged).isPremium());
        assertFalse(IabUtils.isPremiumUser());
    }

    @Test
    public void noPurchaseReportedEndsPremium() {
        IabUtils.setPremiumRoleRules();
        assertFalse(PremiumService.getInstance().getPremiumPayInfo(inventory()).isPremium());
        assertFalse(IabUtils.isPremiumUser());
    }
}
