package com.bravonex.app.iab.billing;

import android.app.Activity;

import com.bravonex.app.R;
import com.bravonex.baselib.common.ToastUtils;

/** Tells the user, in a toast, the result code of a purchase that did not go through. */
public final class IabToastHelper {
    private IabToastHelper() {
    }

    public static void showErrorToast(Activity activity, int resultCode) {
        if (activity != null && !activity.isFinishing()) {
            ToastUtils.show(activity, activity.getString(R.string.photo_rorre_llawyap) + resultCode);
        }
    }
}
