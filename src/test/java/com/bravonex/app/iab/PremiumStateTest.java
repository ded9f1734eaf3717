package com.bravonex.app.iab;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravonex.baselib.premium.PremiumCheck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The premium state that the whole app reads: unpaid on a fresh install, set and reset by the role rules. */
@RunWith(RobolectricTestRunner.class)
public class PremiumStateTest {
    @Test
    public void freshInstallIsUnpaid() {
        assertFalse(IabUtils.isPremiumUser());
        assertFalse(IabUtils.isPayingUser());
        assertFalse(PremiumCheck.isPaidUser());
    }

    @Test
    public void roleRulesSetAndResetPremium() {
        IabUtils.setPremiumRoleRules();
        assertTrue(IabUtils.isPremiumUser());
        assertTrue(PremiumCheck.isPaidUser());
        IabUtils.setCommonRoleRules();
        assertFalse(IabUtils.isPremiumUser());
    }
}
