package com.bravonex.imagelib.config.premium;

import com.bravonex.app.iab.IabUtils;

/** Whether the user holds premium, as the filter catalog asks it (premium adds filters). */
public class PremiumState {
    private static final PremiumState INSTANCE = new PremiumState();

    public static PremiumState getInstance() {
        return INSTANCE;
    }

    public boolean isPremium() {
        return IabUtils.isPremiumUser();
    }
}
