/*
 * Decides when to offer the rating prompt and shows it. recordLaunch increments a persisted
 * counter. shouldShow checks that the user has not registered or rated, that the counter is a
 * multiple of showInterval, and that the prompt has been shown fewer times than the remote limit.
 * showDialog picks the dialog class from a remote style flag and increments the shown count, which
 * shouldShow later compares against that limit.
 */
package com.bravonex.app.usage;

import android.app.Activity;
import android.content.Context;

import com.bravonex.app.config.ConfigReader;
import com.bravonex.app.rating.RatingDialog;
import com.bravonex.app.rating.RatingFeedbackDialog;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.config.RemoteConfigUtils;
import com.bravonex.baselib.prefs.AppPrefs;

public class RateDialogManager {

    private static RateDialogManager instance;

    public static RateDialogManager getInstance() {
        if (instance == null) {
            instance = new RateDialogManager();
        }
        return instance;
    }

    private static int showInterval = 5;

    public RateDialogManager() {
    }

    public void showDialog(Activity activity, byte rating) {
        // With a null or finishing activity, nothing is shown and the shown count is left
        // unchanged.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (RemoteConfigUtils.isRateDialogueStyleDefault()) {
            RatingFeedbackDialog ratingDialog = new RatingFeedbackDialog(activity);
            ratingDialog.setRating(rating);
            ratingDialog.show();
        } else {
            RatingDialog ratingDialog = new RatingDialog(activity);
            ratingDialog.setRating(rating);
            ratingDialog.show();
        }

        int displayedTimes = AppPrefs.getInstance().getDisplayedRatingTimes();
        displayedTimes++;
        AppPrefs.getInstance().setDisplayedRatingTimes(displayedTimes);
    }

    public boolean shouldShow() {
        if (hasRegistered()) {
            return false;
        }
        // For example, a counter of 10, a shown count of 2 and the default limit of 3 give true. A
        // counter of 0 also passes the modulo test.
        return AppPrefs.getInstance().getUserCompletedWorkCountForRating() % showInterval == 0 && AppPrefs.getInstance().getDisplayedRatingTimes() < ConfigReader
            .getInt("popup_update", "pg_rate_dialog_limit", 3);
    }

    public void recordLaunch() {
        int logCount = AppPrefs.getInstance().getUserCompletedWorkCountForRating();
        logCount++;
        AppPrefs.getInstance().setUserCompletedWorkCountForRating(logCount);
    }

    private boolean hasRegistered() {
        // Reads a separate preference file named after the package. It counts as registered only
        // when REGISTER_COUNT is exactly 5.
        boolean registered = TheApplication.getAppContext().getSharedPreferences(TheApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE)
                .getInt("REGISTER_COUNT", 0) == 5;
        if (registered) {
            return true;
        }
        return AppPrefs.getInstance().getHaveRatedPg();
    }

}
