package com.bravonex.cloudlib;

import androidx.fragment.app.FragmentManager;

import com.bravonex.app.release.PremiumDialogHelper;

/**
 * Opens the premium offer from the template library's screens (a missing class: written from its
 * caller, TemplateUnlockDialog) through the app's premium dialog.
 */
public class PremiumHelper {
    public void showPremiumDialog(FragmentManager fragmentManager, String materialId) {
        PremiumDialogHelper.instance.showPremiumDialog((byte) 4, (byte) 4, materialId, null, true, fragmentManager);
    }
}
