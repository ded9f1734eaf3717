package com.bravonex.app.iab;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.bravonex.app.release.PremiumDialogHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Locks: a paid item's premium prompt does not, by default, offer premium for a rating. */
@RunWith(RobolectricTestRunner.class)
public class PremiumPromptTest {
    @Test
    public void premiumPromptOffersNoFreePremiumByDefault() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();

        PremiumDialogHelper.INSTANCE.showPremiumDialog((byte) 58, (byte) 7, "sticker_pack", null, true, fm);
        ShadowLooper.idleMainLooper();

        assertNotNull(fm.findFragmentByTag("GoToPGPlay"));
        assertNull(fm.findFragmentByTag("PremiumDlgFragment"));
        assertFalse(IabUtils.isPremiumUser());
    }
}
