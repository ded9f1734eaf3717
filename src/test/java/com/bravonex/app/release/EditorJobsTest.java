package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.AppStart;
import com.bravonex.app.MainPageActivity;
import com.bravonex.app.R;
import com.bravonex.testing.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** The collage editor's jobs, from the main page's card through the picker. */
@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest {

    /** Main page grid card, the picker with two photos picked, the editor they open. */
    public static EditorActivity openEditor() throws Exception {
        TestMediaStore.install();
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        TestMediaStore.addImage(dir, "a.png", 100);
        TestMediaStore.addImage(dir, "b.png", 200);
        return pickTwo();
    }

    /** Main page grid card, the picker's two newest media picked, the editor they open. */
    static EditorActivity pickTwo() throws Exception {
        // a grid of several photos picks with layouts (ImageContainer.isEnableImageSelectWithLayout)
        ImageSelectorBase picker = pick(openPicker(R.id.cvGrid, PhotoSelectorWithLayoutActivity.class), 2);
        picker.findViewById(R.id.picker_next).performClick();
        Intent edit = shadowOf(picker).getNextStartedActivity();
        ActivityController<EditorActivity> editor = Robolectric.buildActivity(EditorActivity.class, edit).setup();
        StandIn.await(() -> !editor.get().isProcessing());
        return editor.get();
    }

    /** From the app's start, clicks a main page card and returns the picker it opens, of that class. */
    public static <T extends ImageSelectorBase> T openPicker(int card, Class<T> type) {
        MainPageActivity main = AppStart.mainPage();
        main.findViewById(card).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), pick.getComponent().getClassName());
        T picker = Robolectric.buildActivity(type, pick).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    /** Picks the picker's first media, newest first. */
    public static <T extends ImageSelectorBase> T pick(T picker, int count) {
        RecyclerView grid = findRecycler(picker.findViewById(R.id.picker_pager));
        assertNotNull(grid);
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            grid.getChildAt(i).performClick();
        }
        return picker;
    }

    private static RecyclerView findRecycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecycler(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theEditorShowsThePickedPhotos() throws Exception {
        EditorActivity editor = openEditor();
        assertEquals(2, ImageContainer.getInstance().getImages().length);
        for (int id = 1; id <= 2; id++) {
            MaskedImageView cell = editor.findViewById(id);
            assertNotNull(cell.getBitmap());
        }
        assertEquals(View.GONE, editor.findViewById(R.id.editor_placeholder).getVisibility());
    }
}
