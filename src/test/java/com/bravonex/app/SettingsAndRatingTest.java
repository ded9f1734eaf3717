/*
 * Drives the main page's settings button, whose popup menu holds a ListView that the tests click
 * by position: position 2 starts a feedback mail and position 0 opens SettingActivity, from which
 * the terms row and the save-path row are followed. The helpers menu, list and clickItem drain the
 * main looper around each step, so work the app posts has run before the popup or a started intent
 * is read. The rating tests preset the completed-work count in AppPrefs before AppStart.mainPage,
 * so that start shows the RatingFeedbackDialog, which is read back through ShadowDialog.
 */
package com.bravonex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.bravonex.app.common.EulaActivity;
import com.bravonex.app.rating.RatingFeedbackDialog;
import com.bravonex.app.release.SettingActivity;
import com.bravonex.baselib.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main page's settings menu (settings with the save folder and the terms of use, feedback mail) and the rating
 * prompt its launch counter shows, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndRatingTest {

    @Test
    public void theSettingsMenuOpensSettingsAndItsTermsAndAFeedbackMail() {
        MainPageActivity main = AppStart.mainPage();
        main.findViewById(R.id.main_feature_settings).performClick();
        ListView items = list(menu().getContentView());
        // While its menu shows, the settings button reports itself disabled.
        assertFalse(main.findViewById(R.id.main_feature_settings).isEnabled());

        // Position 2 is the feedback item: its intent has the mail type message/rfc822 and body
        // text carrying an "OS Version : " line.
        clickItem(items, 2);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("OS Version : "));

        // With checkActivities(true), Robolectric's startActivity throws when nothing resolves the
        // intent, so this pass checks that the menu still closes without a crash when there is no
        // mail app; the flag is reset afterwards so later starts are only recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no mail app resolves the intent
        main.findViewById(R.id.main_feature_settings).performClick();
        clickItem(list(menu().getContentView()), 2); // does not crash
        assertFalse(menu().isShowing());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        main.findViewById(R.id.main_feature_settings).performClick();
        clickItem(list(menu().getContentView()), 0);
        Intent settings = shadowOf(main).getNextStartedActivity();
        // The recorded intent is replayed into a real SettingActivity, and that page's terms row
        // is followed the same way into EulaActivity, whose WebView loads tos.html from the
        // assets.
        SettingActivity page = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
        page.findViewById(R.id.start_setting_eula).performClick();
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        WebView terms = eula.findViewById(R.id.eula_text);
        assertEquals("file:///android_asset/tos.html", shadowOf(terms).getLastLoadedUrl());
    }

    @Test
    public void theSettingsPagesSavePathRowSendsTheNextCollageToTheFolderTyped() throws Exception {
        MainPageActivity main = AppStart.mainPage();
        main.findViewById(R.id.main_feature_settings).performClick();
        clickItem(list(menu().getContentView()), 0);
        SettingActivity page = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        page.findViewById(R.id.start_setting_save_path_row).performClick();
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The prefix check below appends "/", so a sibling folder such as "mine2" would not pass
        // as this one.
        String chosen = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "mine").getAbsolutePath();
        ((android.widget.EditText) editText(ask.getWindow().getDecorView())).setText(chosen);
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The OK button's work is drained from the looper before the path row's text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(chosen, ((android.widget.TextView) page.findViewById(R.id.start_setting_save_path)).getText().toString());

        // The editor and save helpers of the other tests produce the result-page intent whose
        // ShareInfo path shows where the collage was written.
        Intent saved = com.bravonex.app.cloud.share.ResultPageJobsTest.save(com.bravonex.app.release.EditorJobsTest.openEditor());
        assertTrue(com.bravonex.app.cloud.share.newshare.ShareInfo.fromIntent(saved).getPath().startsWith(chosen + "/"));
    }

    /**
     * Depth-first search that returns the first EditText in the tree, or null; the loop condition
     * also checks for ViewGroup, so leaf views skip the loop.
     */
    private static View editText(View view) {
        if (view instanceof android.widget.EditText) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theFifthLaunchAsksForARatingAndFiveStarsOpenTheStorePage() {
        // A preset count of 4 makes this start show the rating dialog.
        AppPrefs.getInstance().setUserCompletedWorkCountForRating(4);
        AppStart.mainPage();
        RatingFeedbackDialog dialog = (RatingFeedbackDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.star5).performClick();
        // After five stars, button1's alpha is 1, which is how the dialog shows it as enabled.
        assertEquals(1f, dialog.findViewById(R.id.button1).getAlpha(), 0f); // shown as enabled
        dialog.findViewById(R.id.button1).performClick();
        Application app = RuntimeEnvironment.getApplication();
        // The store page is checked only by its data ending in "?id=" plus the package name.
        assertTrue(shadowOf(app).getNextStartedActivity().getData().toString().endsWith("?id=" + app.getPackageName()));
        assertTrue(AppPrefs.getInstance().getHaveRatedPg());

        // Clearing the dialog record means the null check below sees only dialogs from the second
        // start, which has getHaveRatedPg set.
        ShadowDialog.reset();
        AppPrefs.getInstance().setUserCompletedWorkCountForRating(9);
        AppStart.mainPage();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void fewerStarsOpenTheFeedbackMail() {
        AppPrefs.getInstance().setUserCompletedWorkCountForRating(4);
        MainPageActivity main = AppStart.mainPage();
        RatingFeedbackDialog dialog = (RatingFeedbackDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.star3).performClick();
        dialog.findViewById(R.id.button1).performClick();
        // Three stars lead to the mail instead of the store; that start is read only once the
        // looper has drained.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("message/rfc822", shadowOf(main).getNextStartedActivity().getType());
    }

    private static PopupWindow menu() {
        // The popup may be shown through a post, so the looper is drained before the application
        // shadow's latest popup is taken.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static ListView list(View view) {
        // Follows first children down to a ListView; the ListView must lie on that chain, or the
        // cast of a non-group view fails.
        return view instanceof ListView ? (ListView) view : list(((ViewGroup) view).getChildAt(0));
    }

    private static void clickItem(ListView items, int position) {
        // Builds the row from the adapter and passes it with the adapter's id, so the menu's
        // item-click listener gets the same view, position and id a real tap gives; the drain then
        // runs what the click posted.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, items.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
