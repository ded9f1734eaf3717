/*
 * Tracks, in private shared preferences, whether the user has chosen each cloud filter yet.
 * updateRedPoint reads that flag to show or hide a badge view, and handleFilterSelected sets it,
 * so a badge disappears on the next refresh after its filter is picked. Other filter kinds never
 * get a badge or a stored flag.
 */
package com.bravonex.imagelib.filter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import com.bravonex.baselib.common.TheApplication;
import com.bravonex.imagelib.ImageLibPaths;
import com.bravonex.imagelib.filter.filterinfo.CloudFilterInfo;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;

/**
 * View-side filter helpers: a downloaded filter shows a red point until it is first chosen, and
 * group clicks are logged.
 */
public class FilterViewHelper {
    private static final String PREFS = "filter_view";

    private static SharedPreferences prefs() {
        return TheApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String seenKey(IFilterInfo info) {
        // Callers check instanceof CloudFilterInfo first, because the cast throws for any other
        // kind; folder "pack" with code "a1" gives the key "seen_pack_a1".
        CloudFilterInfo cloud = (CloudFilterInfo) info;
        return "seen_" + cloud.folder + "_" + cloud.code;
    }

    public static boolean isValid(IFilterInfo info) {
        return info != null;
    }

    public static void updateRedPoint(ImageView redPoint, IFilterInfo info) {
        if (redPoint == null) return;
        // A cloud filter of type 0 never shows the badge, whatever flag is stored.
        boolean unseen = info instanceof CloudFilterInfo && info.getType() != 0
                && !prefs().getBoolean(seenKey(info), false);
        redPoint.setVisibility(unseen ? View.VISIBLE : View.GONE);
    }

    public static void handleFilterSelected(IFilterInfo info) {
        if (info instanceof CloudFilterInfo) {
            prefs().edit().putBoolean(seenKey(info), true).apply();
        }
    }

    public static void onGroupClick(int type) {
        ImageLibPaths.FilterAnalytics.log("filter group " + type);
    }
}
