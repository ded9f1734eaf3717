package com.bravonex.app.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.vending.billing.PlayBillingService;
import com.bravonex.app.AppStart;
import com.bravonex.app.MainPageActivity;
import com.bravonex.app.R;
import com.bravonex.app.dialog.PremiumDetailDialog;
import com.bravonex.app.home.release.PremiumDlgFragment;
import com.bravonex.app.release.SubscriptionDetailsActivity;
import com.bravonex.baselib.prefs.PremiumPrefs;
import com.bravonex.baselib.util.PremiumConfig;
import com.bravonex.stub.server.AppServer;
import com.bravonex.stub.shadows.ShadowFirebaseMessaging;
import com.bravonex.testing.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/**
 * The premium dialog on the running app: the plans with the prices Play's billing service reports;
 * a purchase the billing service does not approve fails and leaves the user unpaid; the details
 * button opens the subscription's details; a purchase it approves is validated by the app server
 * and makes the user premium, and the member's details then name that plan.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumDialogTest {
    @Before
    public void setUp() throws Exception {
        PurchaseChecks.fresh();
        ShadowFirebaseMessaging.reset(); // Robolectric runs no resetter of a shadow set in robolectric.properties: earlier tests' topics stay
        // a device has an Android id, which the signed requests carry; Robolectric's has none
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.ANDROID_ID, "0123456789abcdef");
    }

    @After
    public void tearDown() throws Exception {
        PurchaseChecks.settle(); // a check running on would reach a later test
        PlayBillingService.reset();
        PremiumService.getInstance().setInventory(null); // the approved purchase made the pay info premium
    }

    /** The main page from the app's start with the premium dialog on it, the plans' prices shown. */
    private static PremiumDlgFragment showDialog(MainPageActivity main) {
        PlayBillingService.putProduct("subs", PremiumConfig.getYearlySku(), "$19.99", 19_990_000L, "P7D");
        PlayBillingService.putProduct("subs", PremiumConfig.getMonthlySku(), "$2.99", 2_990_000L, "");
        PremiumDlgFragment dialog = new PremiumDlgFragment();
        dialog.show(main.getSupportFragmentManager(), "PremiumDlgFragment");
        StandIn.await(() -> text(dialog, R.id.subscription_month_btn_text_1).contains("2.99"));
        return dialog;
    }

    @Test
    public void thePlansShowTheirPricesAndAnUnpaidPurchaseStaysUnpaid() {
        MainPageActivity main = AppStart.mainPage();
        FragmentManager fm = main.getSupportFragmentManager();
        PremiumDlgFragment dialog = showDialog(main);
        assertTrue(text(dialog, R.id.subscription_year_btn_text_2).contains("19.99"));

        dialog.getView().findViewById(R.id.subscription_month_btn).performClick();
        StandIn.await(() -> fm.findFragmentByTag("PremiumDlgError") != null);
        assertFalse(IabUtils.isPremiumUser());

        dialog.getView().findViewById(R.id.subscribe_detail_btn).performClick();
        assertEquals(SubscriptionDetailsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anApprovedPurchaseIsValidatedByTheServerAndMakesPremium() throws Exception {
        MainPageActivity main = AppStart.mainPage();
        PremiumDlgFragment dialog = showDialog(main);
        int validated = validations();
        PlayBillingService.approveNextPurchase();

        dialog.getView().findViewById(R.id.subscription_month_btn).performClick();
        // the plan and its due date are stored from the server's answer to the purchase check
        StandIn.await(() -> PremiumConfig.getMonthlySku().equals(PremiumPrefs.INSTANCE.getMemberPlanName()));
        assertTrue(IabUtils.isPremiumUser());
        assertEquals(IabUtils.RESULT_PREMIUM_SUCCESS, IabUtils.getIabPremiumMonthResult());
        StandIn.await(() -> validations() > validated);
        StandIn.await(() -> ShadowFirebaseMessaging.getTopics().contains("android_is_premium"));
        assertTrue(ShadowFirebaseMessaging.getTopics().contains("android_has_trial"));

        // the member's details name the plan bought
        PremiumDetailDialog details = new PremiumDetailDialog();
        details.show(main.getSupportFragmentManager(), "PremiumDetailDialog");
        assertEquals(main.getString(R.string.photo_nalp_muimerp_nalp_muimerp_gnittes,
                main.getString(R.string.photo_ylhtnom_nalp_muimerp_gnittes)), text(details, R.id.tvPlanType));
    }

    private static int validations() {
        try {
            return AppServer.requests("/v1/pay/validateSubscribe").size();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static String text(Fragment dialog, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        TextView view = dialog.getView().findViewById(id);
        assertNotNull(view);
        return view.getText().toString();
    }
}
