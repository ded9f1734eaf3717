/*
 * Drives the app through AppStart and checks what each tap or intent starts. It reads
 * Robolectric's started-activity queue, the global EditorConfig.editMode and the ImageContainer
 * singleton. getNextStartedActivity removes the intent it returns, so every expected start is read
 * off before the next tap. A pause then resume stands in for coming back to the main page.
 */
package com.bravonex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.bravonex.app.common.EditorConfig;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.ImageSelectorBase;
import com.bravonex.app.release.PhotoSelectorActivity;
import com.bravonex.app.release.PhotoSelectorWithLayoutActivity;
import com.bravonex.app.store.ui.PosterTemplateActivity;
import com.bravonex.baselib.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The home cards open their screens in their edit mode with that mode's photo count, a tap while a
 * page opens opens nothing; the launch's shortcut and a try-again request reach their feature
 * through the splash, or as a new intent to the main page in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class MainPageTest {

    @Test
    public void eachCardOpensItsScreenInItsMode() {
        // The launcher intent passes through the splash, and the returned controller is the main
        // page's.
        ActivityController<? extends Activity> screen = AppStart.start(AppStart.launcherIntent());
        MainPageActivity main = (MainPageActivity) screen.get();

        // One photo in single mode; the batch card allows ten and asks for item selection.
        assertCard(screen, R.id.cvEdit, PhotoSelectorActivity.class, EditorConfig.MODE_SINGLE, 1);
        Intent batch = assertCard(screen, R.id.llMulti, PhotoSelectorWithLayoutActivity.class, EditorConfig.MODE_SINGLE, 10);
        assertEquals(ImageSelectorBase.SelectMode.SELECT_FOR_IMAGE_ITEMS, batch.getSerializableExtra("item_selection_mode"));
        assertTrue(ImageContainer.getInstance().isBatchProcessingMode());
        // A count of -1 skips the photo-count check for the poster page.
        assertCard(screen, R.id.llPoster, PosterTemplateActivity.class, EditorConfig.MODE_TEMPLATE, -1);
        assertFalse(ImageContainer.getInstance().isBatchProcessingMode()); // the batch card's left no mark

        // With no pause and resume after the grid card's page starts, the Edit tap right after it
        // starts nothing.
        main.findViewById(R.id.cvGrid).performClick();
        shadowOf(main).getNextStartedActivity();
        main.findViewById(R.id.cvEdit).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        // Coming back lets the cards open pages again.
        screen.pause().resume();
        main.findViewById(R.id.cvEdit).performClick();
        main.findViewById(R.id.tvStore).performClick(); // tapped while the Edit card's picker opens: the picker keeps its mode
        assertEquals(EditorConfig.MODE_SINGLE, EditorConfig.editMode);
        while (shadowOf(main).getNextStartedActivity() != null) { } // the picker and the store
        screen.pause().resume();
        main.findViewById(R.id.llPoster).performClick();
        shadowOf(main).getNextStartedActivity();
        main.findViewById(R.id.llPoster).performClick(); // a double tap opens one poster page
        assertNull(shadowOf(main).getNextStartedActivity());

        RuntimeEnvironment.setQualifiers("+land"); // turned sideways: the last row of cards scrolls into the short window and takes a finger
        MainPageActivity turned = (MainPageActivity) screen.recreate().get();
        View poster = turned.findViewById(R.id.llPoster);
        // Scrolls the card into view at once; the idle lets the scroll and layout run before its
        // position is read.
        poster.requestRectangleOnScreen(new Rect(0, 0, poster.getWidth(), poster.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        poster.getLocationInWindow(at);
        // A real finger goes down and, 50 ms later, up at the card's centre in window coordinates,
        // so the tap goes through touch dispatch and hit testing instead of performClick.
        turned.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + poster.getWidth() / 2f, at[1] + poster.getHeight() / 2f, 0));
        turned.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, at[0] + poster.getWidth() / 2f, at[1] + poster.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(turned).getNextStartedActivity();
        // Comparing class names, with null standing for no start, makes a missing start fail the
        // assertion instead of throwing.
        assertEquals(PosterTemplateActivity.class.getName(), opened == null ? null : opened.getComponent().getClassName());
    }

    @Test
    public void theLaunchShortcutAndATryAgainReachTheirFeature() {
        // The launcher intent, carrying the edit shortcut action from AppConfig.
        Intent shortcut = AppStart.launcherIntent().setAction(AppConfig.INSTANCE.getEditShortcut());
        MainPageActivity main = (MainPageActivity) AppStart.start(shortcut).get();
        // The main page hands the shortcut on at once, to the photo picker in single mode.
        assertEquals(PhotoSelectorActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(EditorConfig.MODE_SINGLE, EditorConfig.editMode);

        Intent tryAgain = AppStart.launcherIntent().putExtra("try_again_fun", (byte) 22)
                .putExtra("try_again_filter", 12).putExtra("extra_open_watermark", true);
        ActivityController<? extends Activity> screen = AppStart.start(tryAgain);
        main = (MainPageActivity) screen.get();
        // The try-again extras reach the picker; the filter and the watermark flag are checked
        // below.
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(EditorConfig.MODE_SINGLE, EditorConfig.editMode);
        assertEquals(12, picker.getIntExtra("try_again_filter", 0));
        assertTrue(picker.getBooleanExtra("extra_open_watermark", false));

        // a card's picker leaves the main page in the background, where the next try-again comes as a new intent
        main.findViewById(R.id.cvEdit).performClick();
        shadowOf(main).getNextStartedActivity();
        // Stopping the main page puts it in the background, so the next try-again arrives through
        // newIntent rather than a fresh start.
        screen.pause().stop().newIntent(new Intent(main, MainPageActivity.class).putExtra("try_again_fun", (byte) 4));
        assertEquals(PhotoSelectorWithLayoutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Taps a card, pops the intent it started, and checks its target and the edit mode. When count
     * is not negative it also checks the photo count. It then returns to the main page so the next
     * card can open, and returns the intent for extra checks.
     */
    private static Intent assertCard(ActivityController<? extends Activity> screen, int card, Class<?> target, int mode, int count) {
        Activity main = screen.get();
        main.findViewById(card).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(target.getName(), started.getComponent().getClassName());
        assertEquals(mode, EditorConfig.editMode);
        if (count >= 0) {
            assertEquals(count, ImageContainer.getInstance().getImageCount());
        }
        screen.pause().resume();
        return started;
    }
}
