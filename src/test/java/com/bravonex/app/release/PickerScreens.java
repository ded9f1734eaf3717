package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.MainPageActivity;
import com.bravonex.app.R;
import com.bravonex.app.release.imageselector.ImageSelectorCardFragment;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

/** Opening the picker from the main page's cards, and reaching its grids, for the picker's tests. */
final class PickerScreens {
    private PickerScreens() {
    }

    /** Taps a card of the main page and starts the screen it opens, which must be the one given. */
    static <T extends Activity> T openFromCard(MainPageActivity main, int cardId, Class<T> screen) {
        main.findViewById(cardId).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work on other threads posts back to it). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1200 && !condition.call(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertEquals(true, condition.call());
    }

    /** Taps a row of the picker's folder menu (0 the cloud search, count-2 my folders). */
    static void folderRow(ImageSelectorBase picker, int position) {
        RecyclerView folders = picker.findViewById(R.id.picker_folder_menu);
        folders.setVisibility(View.VISIBLE);
        folders.measure(1080, 1920);
        folders.layout(0, 0, 1080, 1920);
        int row = position < 0 ? folders.getAdapter().getItemCount() + position : position;
        folders.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    /** The grid of a tab of the picker, laid out. */
    static RecyclerView grid(ImageSelectorBase picker, String tab) {
        for (ImageSelectorCardFragment card : picker.pagerAdapter.getFragments()) {
            if (tab.equals(card.getCurrentTab())) {
                RecyclerView grid = card.getView().findViewById(R.id.pic_grid);
                grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                grid.layout(0, 0, 1080, 1920);
                return grid;
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    /** A cell of a tab's grid, laid out afresh (a pick rebinds the grid). */
    static View cell(ImageSelectorBase picker, String tab, int position) {
        return grid(picker, tab).findViewHolderForAdapterPosition(position).itemView;
    }
}
