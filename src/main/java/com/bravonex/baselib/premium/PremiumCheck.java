/*
 * A user counts as paid when IabUtils reports either a paying or a premium user.
 */
package com.bravonex.baselib.premium;

import com.bravonex.app.iab.IabUtils;

public class PremiumCheck {
    public static boolean isPaidUser() {
        return IabUtils.isPayingUser() || IabUtils.isPremiumUser();
    }
}
