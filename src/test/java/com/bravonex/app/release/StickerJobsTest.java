package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bravonex.app.AppStart;
import com.bravonex.app.R;
import com.bravonex.app.common.util.DisplayUtils;
import com.bravonex.app.release.sticker.StickerCategory;
import com.bravonex.app.release.sticker.StickerListBuilder;
import com.bravonex.app.release.sticker.StickerViewPage;
import com.bravonex.app.resources.sticker.StickerResourceManager;
import com.bravonex.app.resources.sticker.StickerUtils;
import com.bravonex.app.release.sticker.wipeout.WipeOutSurfaceView;
import com.bravonex.app.store.ui.DetailPreviewDlgFragment;
import com.bravonex.app.store.ui.StoreActivity;
import com.bravonex.app.store.ui.StoreStickerFragment;
import com.bravonex.baselib.common.ProcessCheck;
import com.bravonex.baselib.hlistview.HListView;
import com.bravonex.testing.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.stream.IntStream;

/** The sticker jobs, from the app's start through the picker into the editor's sticker tool. */
@RunWith(RobolectricTestRunner.class)
public class StickerJobsTest {
    private EditorActivity editor;

    /** Unlists and deletes the sticker pack cats if a test downloaded it (the search's and the panel's download tests do). */
    public static void forgetCats() {
        new java.util.ArrayList<>(StickerResourceManager.getInstance().getItems()).stream().filter(p -> "cats".equals(p.packageName))
                .forEach(StickerResourceManager.getInstance()::removeAndDelete);
    }

    /** The panel opens on a downloaded pack's page: each test starts with cats not downloaded. */
    @Before
    public void noPackDownloaded() {
        forgetCats();
    }

    /** Closes the panel, so that its receiver (on the process-wide application) hears no later test's broadcasts. */
    @After
    public void closePanel() {
        if (editor != null) {
            editor.closeFragment(EditorActivity.TAG_STICKER);
        }
    }

    /** The editor from the app's start with its sticker panel open on its first sticker page. */
    static ViewPager openPanel(EditorActivity editor) {
        editor.findViewById(R.id.editor_menu).findViewWithTag("sticker").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return editor.findViewById(R.id.sticker_view_page);
    }

    static RecyclerView page(ViewPager pager) {
        StickerViewFragment.StickerPagerAdapter adapter = (StickerViewFragment.StickerPagerAdapter) pager.getAdapter();
        RecyclerView cells = ((StickerViewPage) adapter.getPageViews().get(pager.getCurrentItem())).getRecyclerView();
        shadowOf(Looper.getMainLooper()).idle();
        return cells;
    }

    /** The page of the pack shown by the detail dialog the panel opened. */
    private static View detailPage(EditorActivity editor) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment panel = editor.getSupportFragmentManager().findFragmentByTag(EditorActivity.TAG_STICKER);
        DetailPreviewDlgFragment dialog = (DetailPreviewDlgFragment) panel.getChildFragmentManager()
                .findFragmentByTag(DetailPreviewDlgFragment.TAG);
        ViewPager pages = find(dialog.getView(), ViewPager.class);
        return ((Fragment) pages.getAdapter().instantiateItem(pages, pages.getCurrentItem())).getView();
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger put down and lifted on the middle of target, sent through the window as a device does, so whatever lies over target takes it. */
    static void tapMiddle(View window, View target) {
        int[] at = new int[2];
        target.getLocationInWindow(at);
        touch(window, MotionEvent.ACTION_DOWN, at[0] + target.getWidth() / 2f, at[1] + target.getHeight() / 2f);
        touch(window, MotionEvent.ACTION_UP, at[0] + target.getWidth() / 2f, at[1] + target.getHeight() / 2f);
    }

    /** A two-finger event: the fingers 10 px either side of the centre, their line turned clockwise by degrees. */
    static void twist(View view, int action, float[] centre, double degrees) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        float dx = 10 * (float) Math.cos(Math.toRadians(degrees));
        float dy = 10 * (float) Math.sin(Math.toRadians(degrees));
        at[0].x = centre[0] + dx;
        at[0].y = centre[1] + dy;
        at[1].x = centre[0] - dx;
        at[1].y = centre[1] - dy;
        MotionEvent event = MotionEvent.obtain(now, now, action, 2, fingers, at, 0, 0, 1f, 1f, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * A pinch begun at (x, y): the first finger goes down there, a second opposite it across c, and
     * both spread out over five moves; the fingers stay down, at 1.5 times their start distance from c.
     */
    private static void spreadFrom(View view, float x, float y, float[] c) throws InterruptedException {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        fingers(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, 2 * c[0] - x, 2 * c[1] - y);
        for (int i = 1; i <= 5; i++) {
            float t = 1 + 0.1f * i;
            fingers(view, MotionEvent.ACTION_MOVE, c[0] + t * (x - c[0]), c[1] + t * (y - c[1]), c[0] - t * (x - c[0]), c[1] - t * (y - c[1]));
        }
        Thread.sleep(350);
    }

    /** A two-finger event, the first finger at (x0, y0) and the second at (x1, y1). */
    private static void fingers(View view, int action, float x0, float y0, float x1, float y1) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = x0;
        at[0].y = y0;
        at[1].x = x1;
        at[1].y = y1;
        MotionEvent event = MotionEvent.obtain(now, now, action, 2, fingers, at, 0, 0, 1f, 1f, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void draw(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void aStickerKeepsItsPlaceOnAGridWhenTheRatioChanges() throws Exception {
        editor = EditorJobsTest.openEditor();
        page(openPanel(editor)).getChildAt(0).findViewById(R.id.sticker_image_view_layout).performClick();
        StickerItem sticker = (StickerItem) editor.getPhotoView().getDeconItems().get(0);
        editor.closeFragment(EditorActivity.TAG_STICKER);
        editor.getPhotoView().clearSelectedStatus();
        sticker.updateMatrix();
        View canvas = editor.findViewById(R.id.editor_canvas);
        float x = sticker.getCenter()[0] / canvas.getLayoutParams().width;
        float y = sticker.getCenter()[1] / canvas.getLayoutParams().height;
        editor.openTool("ratio");
        ((ViewGroup) editor.findViewById(R.id.ratio_list)).findViewWithTag(7).performClick(); // 16:9
        GridJobsTest.waitForCanvas(editor);
        sticker.updateMatrix();
        assertEquals(x, sticker.getCenter()[0] / canvas.getLayoutParams().width, 0.02f);
        assertEquals(y, sticker.getCenter()[1] / canvas.getLayoutParams().height, 0.02f);

        editor.openTool("ratio"); // the ratio panel closed, then the sticker spread until it stops growing, as wide as the canvas is long
        PhotoView photos = editor.getPhotoView();
        float[] c;
        for (float w = 0; sticker.getWidth() > w; ) {
            w = sticker.getWidth();
            draw(photos);
            c = sticker.getCenter().clone();
            spreadFrom(photos, c[0] + 10, c[1], c);
            touch(photos, MotionEvent.ACTION_UP, c[0] + 15, c[1]);
        }
        photos.clearSelectedStatus();
        editor.openTool("ratio");
        ((ViewGroup) editor.findViewById(R.id.ratio_list)).findViewWithTag(3).performClick(); // 1:1: reloaded for the square, now over the limit
        GridJobsTest.waitForCanvas(editor);
        editor.openTool("ratio");
        draw(photos);
        float scale = sticker.getScale();
        c = sticker.getCenter().clone(); // and pinched in hard: it still shrinks
        touch(photos, MotionEvent.ACTION_DOWN, c[0] + 40, c[1]);
        fingers(photos, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, c[0] + 40, c[1], c[0] - 40, c[1]);
        for (int d = 40; d >= 20; d -= 4) {
            fingers(photos, MotionEvent.ACTION_MOVE, c[0] + d, c[1], c[0] - d, c[1]);
        }
        Thread.sleep(350);
        touch(photos, MotionEvent.ACTION_UP, c[0] + 20, c[1]);
        assertTrue(sticker.getScale() + " of " + scale, sticker.getScale() < scale * 0.7f);
    }

    /** The panel's first sticker, added and let go; the ratio with tag picked; its centre as shares of the new canvas. */
    private static float[] placeAfterRatio(EditorActivity editor, float dx, float dy, int tag) {
        page(openPanel(editor)).getChildAt(0).findViewById(R.id.sticker_image_view_layout).performClick();
        StickerItem sticker = (StickerItem) editor.getPhotoView().getDeconItems().get(0);
        editor.closeFragment(EditorActivity.TAG_STICKER);
        editor.getPhotoView().clearSelectedStatus();
        sticker.translate(dx * sticker.getBaseWidth() - sticker.getTranslateX(), dy * sticker.getBaseHeight()); // the random side shift taken back
        editor.openTool("ratio");
        ((ViewGroup) editor.findViewById(R.id.ratio_list)).findViewWithTag(tag).performClick();
        GridJobsTest.waitForCanvas(editor);
        sticker.updateMatrix();
        return new float[] {sticker.getCenter()[0] / sticker.getBaseWidth(), sticker.getCenter()[1] / sticker.getBaseHeight()};
    }

    @Test
    public void aStickerKeepsItsPlaceOnTheScrapbookWhenTheRatioChanges() throws Exception {
        editor = EditorJobsTest.openEditor(R.id.llScrapbook, 3);
        float[] place = placeAfterRatio(editor, 0.3f, 0.2f, 5); // dragged from (50%, 30%) to (80%, 50%), then 9:16
        assertEquals(0.8f, place[0], 0.02f);
        assertEquals(0.5f, place[1], 0.02f);

        editor.openTool("ratio"); // the ratio panel closed, then the sticker tapped: Erase shows
        PhotoView canvas = editor.getPhotoView();
        draw(canvas);
        float[] center = ((StickerItem) canvas.getDeconItems().get(0)).getCenter().clone();
        touch(canvas, MotionEvent.ACTION_DOWN, center[0], center[1]);
        touch(canvas, MotionEvent.ACTION_UP, center[0], center[1]);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.editor_wipeout).getVisibility());
        editor.openTool("ratio");
        ((ViewGroup) editor.findViewById(R.id.ratio_list)).findViewWithTag(7).performClick(); // 16:9
        GridJobsTest.waitForCanvas(editor);
        assertNull(canvas.getSelectedItem());
        assertEquals(View.GONE, editor.findViewById(R.id.editor_wipeout).getVisibility()); // no Erase left with nothing selected
    }

    @Test
    public void aStickerKeepsItsPlaceOnACustomShapeGridWhenTheRatioChanges() throws Exception {
        editor = GridJobsTest.openCustomShapeEditor();
        float[] place = placeAfterRatio(editor, 0f, 0f, 5); // never moved, then 9:16
        assertEquals(0.5f, place[0], 0.02f);
        assertEquals(0.3f, place[1], 0.02f);

        VideoGridJobTest.addClip("c.mp4", 2, true, 1000); // then a clip: the custom-shape grid becomes a video grid
        com.bravonex.testing.Media.hostAmfService();
        EditorActivity shaped = editor;
        StickerItem sticker = (StickerItem) shaped.getPhotoView().getDeconItems().get(0);
        sticker.updateMatrix();
        View oldCanvas = shaped.findViewById(R.id.editor_canvas);
        float stickerX = sticker.getCenter()[0] / oldCanvas.getLayoutParams().width, stickerY = sticker.getCenter()[1] / oldCanvas.getLayoutParams().height;
        shaped.openTool("add");
        shaped.findViewById(R.id.add_photo_to_grid).performClick();
        editor = EditorJobsTest.edit(EditorJobsTest.pick(Robolectric.buildActivity(PhotoSelectorActivity.class,
                shadowOf(shaped).getNextStartedActivity()).setup().get(), 1));
        assertTrue(ImageContainer.getInstance().isVideoGridMode());
        for (BaseItem item : editor.getPhotoView().getItems()) { // the shaped cells are the grid's cells, not items over them
            assertFalse(item instanceof CustomGridItem);
        }
        assertEquals(1, editor.getPhotoView().getDeconItems().size()); // the sticker stays
        sticker = (StickerItem) editor.getPhotoView().getDeconItems().get(0);
        sticker.updateMatrix();
        View newCanvas = editor.findViewById(R.id.editor_canvas);
        assertEquals("the sticker keeps its place on the video grid's canvas", stickerX, sticker.getCenter()[0] / newCanvas.getLayoutParams().width, 0.005f);
        assertEquals(stickerY, sticker.getCenter()[1] / newCanvas.getLayoutParams().height, 0.005f);
    }

    @Test
    public void aStickerSelectedOnACustomShapeGridIsLetGoWhenABuiltInLayoutIsPicked() throws Exception {
        editor = GridJobsTest.openCustomShapeEditor();
        page(openPanel(editor)).getChildAt(0).findViewById(R.id.sticker_image_view_layout).performClick();
        StickerItem sticker = (StickerItem) editor.getPhotoView().getDeconItems().get(0);
        assertTrue(sticker.isSelected()); // a new sticker is selected
        EditorJobsTest.tool(editor, "layout").performClick();
        editor.findViewById(R.id.bgthumb_panel).findViewWithTag("grid_4_2").performClick();
        GridJobsTest.waitForCanvas(editor);
        assertFalse("no frame left on it, on the screen or saved", sticker.isSelected());
        // the same pick with only a stroke over the cells (drawn on the grid it came from): the editor keeps its doodle layer
        editor = GridJobsTest.openCustomShapeEditor();
        editor.openTool("draw");
        DoodleView doodle = org.robolectric.util.ReflectionHelpers.getField(editor, "doodleView");
        doodle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, doodle.getViewWidth() * 0.5f, doodle.getViewHeight() * 0.8f, 0));
        doodle.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, doodle.getViewWidth() * 0.5f, doodle.getViewHeight() * 0.8f, 0));
        float brush = doodle.getDoodleList().get(0).getBrushWidth() / Math.min(doodle.getViewWidth(), doodle.getViewHeight());
        EditorJobsTest.tool(editor, "layout").performClick();
        editor.findViewById(R.id.bgthumb_panel).findViewWithTag("grid_4_2").performClick();
        GridJobsTest.waitForCanvas(editor);
        assertEquals("the stroke is kept once", 1, doodle.getDoodleList().size());
        android.graphics.PointF point = doodle.getDoodleList().get(0).getPoints().get(0);
        assertEquals("in its place on the layer", 0.5f, point.x / doodle.getViewWidth(), 0.01f);
        assertEquals(0.8f, point.y / doodle.getViewHeight(), 0.01f);
        assertEquals(brush, doodle.getDoodleList().get(0).getBrushWidth() / Math.min(doodle.getViewWidth(), doodle.getViewHeight()), 0.002f);
    }

    @Test
    public void aStickerOnACustomShapeGridDownToItsLastCellCanStillBeDeleted() throws Exception {
        editor = GridJobsTest.openCustomShapeEditor();
        PhotoView canvas = editor.getPhotoView();
        for (int i = 0; i < 3; i++) { // three cells deleted by their ✕ and Yes: the last one keeps no ✕
            androidx.appcompat.app.AlertDialog ask = canvas.createItemDeletionDialog(canvas.getCustomGridItems().get(0));
            ask.show();
            ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            GridJobsTest.waitForCanvas(editor);
        }
        page(openPanel(editor)).getChildAt(0).findViewById(R.id.sticker_image_view_layout).performClick();
        StickerItem sticker = (StickerItem) canvas.getDeconItems().get(0);
        draw(canvas);
        int dp32 = DisplayUtils.dpToPx(editor, 32f);
        float[] delete = sticker.getDeleteButtonPoint(dp32, dp32);
        touch(canvas, MotionEvent.ACTION_DOWN, delete[0] + dp32 / 2f, delete[1] + dp32 / 2f);
        touch(canvas, MotionEvent.ACTION_UP, delete[0] + dp32 / 2f, delete[1] + dp32 / 2f);
        assertEquals("the sticker still has its ✕", 0, canvas.getDecoItemsSize());
    }

    @Test
    public void aCutOutDeletedFromTheStripLeavesTheDraggedStickerSelected() throws Exception {
        editor = EditorJobsTest.openEditor();
        File cut = new File(com.bravonex.imagelib.util.BitmapProcessor.getRootPath() + com.bravonex.imagelib.ImageLibPaths.FilterAnalytics.getFreeCropPath(), "cut.png");
        cut.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(cut)) { // a cut-out as the cut-out tool saves it
            Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ViewPager pager = openPanel(editor);
        ViewGroup tabs = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.sticker_data_list)).getChildAt(0); // the strip's row of tabs
        View mark = null;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            mark = tabs.getChildAt(i).findViewById(R.id.selected_state).getVisibility() == View.VISIBLE ? tabs.getChildAt(i).findViewById(R.id.selected_state) : mark;
        }
        assertTrue("the shown pack's tab is marked", mark != null && mark.getWidth() > 0);
        page(pager).getChildAt(0).findViewById(R.id.sticker_image_view_layout).performClick(); // a sticker S
        PhotoView canvas = editor.getPhotoView();
        StickerItem sticker = (StickerItem) canvas.getDeconItems().get(0);
        pager.setCurrentItem(0); // the cut-outs: the add cell, the cut-out, the delete cell
        RecyclerView cutOuts = page(pager);
        cutOuts.getChildAt(1).findViewById(R.id.sticker_image_view_layout).performClick(); // the cut-out C, over S, twice
        cutOuts.getChildAt(1).findViewById(R.id.sticker_image_view_layout).performClick();
        draw(canvas);
        float[] at = sticker.getCenter().clone();
        for (BaseItem cutOut : canvas.getDeconItems().subList(1, 3)) {
            while (cutOut.contains(at[0], at[1])) { // C moved down until S's middle shows
                cutOut.translate(0, 20);
                cutOut.updateMatrix();
            }
        }
        canvas.bringItemToFront(canvas.getDeconItems().get(1)); // the first C tapped to the front
        touch(canvas, MotionEvent.ACTION_DOWN, at[0], at[1]); // S dragged: selected where it is, under C
        touch(canvas, MotionEvent.ACTION_MOVE, at[0] + 5, at[1]);
        Thread.sleep(350);
        touch(canvas, MotionEvent.ACTION_UP, at[0] + 5, at[1]);
        assertTrue(canvas.getSelectedItem() == sticker);
        cutOuts.getChildAt(2).findViewById(R.id.sticker_image_view_layout).performClick(); // the strip's delete mode
        page(pager).getChildAt(1).findViewById(R.id.sticker_image_view_layout).performClick(); // C's cut-out, and Yes
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, canvas.getDecoItemsSize());
        assertTrue("S keeps the selection", canvas.getSelectedItem() == sticker);
        canvas.clearSelectedStatus(); // as a save does
        assertFalse("no frame saved on S", sticker.isSelected());
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(cut)) { // C again, added and so selected
            Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        editor.closeFragment(EditorActivity.TAG_STICKER);
        pager = openPanel(editor);
        pager.setCurrentItem(0);
        page(pager).getChildAt(1).findViewById(R.id.sticker_image_view_layout).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.editor_wipeout).getVisibility());
        page(pager).getChildAt(2).findViewById(R.id.sticker_image_view_layout).performClick(); // deleted while selected: Erase goes with it
        page(pager).getChildAt(1).findViewById(R.id.sticker_image_view_layout).performClick();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, canvas.getDecoItemsSize());
        assertEquals(View.GONE, editor.findViewById(R.id.editor_wipeout).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the save draws as on a device
    public void aBuiltInStickerIsAddedMovedAndRemoved() throws Exception {
        editor = EditorJobsTest.openEditor();
        RecyclerView cells = page(openPanel(editor));
        cells.getChildAt(0).findViewById(R.id.sticker_image_view_layout).performClick();
        PhotoView canvas = editor.getPhotoView();
        assertEquals(1, canvas.getDecoItemsSize());
        StickerItem sticker = (StickerItem) canvas.getDeconItems().get(0);
        sticker.translate(-sticker.getTranslateX(), 0); // the random side shift taken back
        assertEquals(R.drawable.photo_2_ijome, sticker.sourceId); // the first emoji
        draw(canvas);
        float[] center = sticker.getCenter().clone();
        touch(canvas, MotionEvent.ACTION_DOWN, center[0], center[1]);
        touch(canvas, MotionEvent.ACTION_MOVE, center[0] + 20, center[1] + 10);
        touch(canvas, MotionEvent.ACTION_MOVE, center[0] + 40, center[1] + 30);
        Thread.sleep(350); // a drag, not a tap (PhotoView times taps by the wall clock)
        touch(canvas, MotionEvent.ACTION_UP, center[0] + 40, center[1] + 30);
        draw(canvas);
        assertEquals(center[0] + 40, sticker.getCenter()[0], 1f);
        assertEquals(center[1] + 30, sticker.getCenter()[1], 1f);

        int dp32 = DisplayUtils.dpToPx(editor, 32f);
        float[] from = sticker.getCenter().clone(); // dragged in eight moves to where its flip button is
        float[] flipAt = sticker.getFlipButtonPoint(dp32, dp32);
        float toX = flipAt[0] + dp32 / 2f, toY = flipAt[1] + dp32 / 2f;
        touch(canvas, MotionEvent.ACTION_DOWN, from[0], from[1]);
        for (int i = 1; i <= 8; i++) {
            touch(canvas, MotionEvent.ACTION_MOVE, from[0] + (toX - from[0]) * i / 8, from[1] + (toY - from[1]) * i / 8);
            draw(canvas);
        }
        Thread.sleep(350);
        touch(canvas, MotionEvent.ACTION_UP, toX, toY);
        draw(canvas);
        assertEquals(toX, sticker.getCenter()[0], 1f); // it follows the finger over the button all the way
        assertEquals(toY, sticker.getCenter()[1], 1f);
        touch(canvas, MotionEvent.ACTION_DOWN, toX, toY); // and back
        touch(canvas, MotionEvent.ACTION_MOVE, from[0], from[1]);
        Thread.sleep(350);
        touch(canvas, MotionEvent.ACTION_UP, from[0], from[1]);
        draw(canvas);
        touch(canvas, MotionEvent.ACTION_DOWN, from[0], from[1]); // flicked there in under 300 ms, then tapped
        touch(canvas, MotionEvent.ACTION_MOVE, toX, toY);
        draw(canvas);
        touch(canvas, MotionEvent.ACTION_UP, toX, toY);
        draw(canvas);
        touch(canvas, MotionEvent.ACTION_DOWN, toX, toY);
        touch(canvas, MotionEvent.ACTION_UP, toX, toY);
        assertFalse(sticker.isFlipped()); // selected, not flipped by the button that was there before the flick
        assertTrue(canvas.getSelectedItem() == sticker);
        draw(canvas);
        touch(canvas, MotionEvent.ACTION_DOWN, toX, toY); // and back again
        touch(canvas, MotionEvent.ACTION_MOVE, from[0], from[1]);
        Thread.sleep(350);
        touch(canvas, MotionEvent.ACTION_UP, from[0], from[1]);
        draw(canvas);
        touch(canvas, MotionEvent.ACTION_DOWN, from[0], from[1]); // dragged on by a second finger once the first lifts
        touch(canvas, MotionEvent.ACTION_MOVE, from[0] + 10, from[1]);
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        fingers(canvas, secondDown, from[0] + 10, from[1], from[0] + 60, from[1] + 20);
        fingers(canvas, MotionEvent.ACTION_MOVE, from[0] + 10, from[1], from[0] + 60, from[1] + 20);
        fingers(canvas, MotionEvent.ACTION_POINTER_UP, from[0] + 10, from[1], from[0] + 60, from[1] + 20);
        touch(canvas, MotionEvent.ACTION_MOVE, from[0] + 62, from[1] + 20);
        Thread.sleep(350);
        touch(canvas, MotionEvent.ACTION_UP, from[0] + 62, from[1] + 20);
        draw(canvas);
        assertEquals(from[0] + 12, sticker.getCenter()[0], 1f); // moved as far as the fingers, with no jump between them
        assertEquals(from[1], sticker.getCenter()[1], 1f);
        float[] handle = sticker.getRotateButtonPoint(dp32, dp32); // turned slowly by its handle: ten moves of a degree
        float[] middle = sticker.getCenter();
        float x = handle[0] + dp32 / 2f - middle[0];
        float y = handle[1] + dp32 / 2f - middle[1];
        touch(canvas, MotionEvent.ACTION_DOWN, middle[0] + x, middle[1] + y);
        for (int i = 1; i <= 10; i++) {
            double a = Math.toRadians(i);
            touch(canvas, MotionEvent.ACTION_MOVE, middle[0] + (float) (x * Math.cos(a) - y * Math.sin(a)),
                    middle[1] + (float) (x * Math.sin(a) + y * Math.cos(a)));
        }
        touch(canvas, MotionEvent.ACTION_UP, middle[0] + x, middle[1] + y);
        assertEquals(10f, sticker.getRotation(), 1f); // clockwise, as the handle went
        touch(canvas, MotionEvent.ACTION_DOWN, middle[0] + 10, middle[1]); // then twisted 10 degrees clockwise by two fingers
        twist(canvas, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, middle, 0);
        for (int degrees : new int[] {0, 0, 10}) { // the first two moves select the sticker and take the fingers' angle
            twist(canvas, MotionEvent.ACTION_MOVE, middle, degrees);
        }
        Thread.sleep(350); // a twist, not a tap
        twist(canvas, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, middle, 10);
        touch(canvas, MotionEvent.ACTION_UP, middle[0] + 10, middle[1]);
        assertEquals(20f, sticker.getRotation(), 1f);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.editor_wipeout).getVisibility());
        TextItem text = TextJobsTest.addText(editor, "Hello"); // a new text takes the selection, and the erase button goes
        assertEquals(View.GONE, editor.findViewById(R.id.editor_wipeout).getVisibility());
        draw(canvas); // lays out the text's wrap handle at its right middle
        float tapX = (middle[0] + sticker.getDstPoints()[4]) / 2; // half way to its top right corner, clear of the text and its buttons
        float tapY = (middle[1] + sticker.getDstPoints()[5]) / 2;
        touch(canvas, MotionEvent.ACTION_DOWN, tapX, tapY); // the sticker tapped again gets the main menu
        touch(canvas, MotionEvent.ACTION_UP, tapX, tapY);
        assertTrue(canvas.getSelectedItem() == sticker);
        assertNull(editor.findViewById(R.id.editor_menu).findViewWithTag("font"));
        assertNotNull(editor.findViewById(R.id.editor_menu).findViewWithTag("sticker"));
        draw(canvas);
        float[] stickerAt = sticker.getCenter().clone(), textAt = text.getCenter().clone();
        float wrapX = text.getPoints()[6] - 10, wrapY = text.getPoints()[7] + 12; // the text dragged from where its wrap handle was
        touch(canvas, MotionEvent.ACTION_DOWN, wrapX, wrapY);
        touch(canvas, MotionEvent.ACTION_MOVE, wrapX + 20, wrapY + 20);
        Thread.sleep(350);
        touch(canvas, MotionEvent.ACTION_UP, wrapX + 20, wrapY + 20);
        draw(canvas);
        assertEquals(stickerAt[0], sticker.getCenter()[0], 1f); // the sticker stays put, and the text goes
        assertEquals(textAt[0] + 20, text.getCenter()[0], 1f);
        assertEquals(textAt[1] + 20, text.getCenter()[1], 1f);
        touch(canvas, MotionEvent.ACTION_DOWN, tapX, tapY); // the sticker selected again
        touch(canvas, MotionEvent.ACTION_UP, tapX, tapY);
        assertTrue(canvas.getSelectedItem() == sticker);
        draw(canvas);
        float[] flip = sticker.getFlipButtonPoint(dp32, dp32);
        touch(canvas, MotionEvent.ACTION_DOWN, flip[0] + dp32 / 2f, flip[1] + dp32 / 2f);
        assertTrue(sticker.isFlipped());
        draw(canvas);
        float[] c = sticker.getCenter().clone(); // enlarged by two fingers, one of them lifted and put back
        float[] delete = sticker.getDeleteButtonPoint(dp32, dp32); // toward its delete button
        float dx = delete[0] + dp32 / 2f - c[0], dy = delete[1] + dp32 / 2f - c[1];
        touch(canvas, MotionEvent.ACTION_DOWN, c[0] + 0.6f * dx, c[1] + 0.6f * dy);
        fingers(canvas, secondDown, c[0] + 0.6f * dx, c[1] + 0.6f * dy, c[0] - 0.6f * dx, c[1] - 0.6f * dy);
        for (float t = 0.6f; t < 1.05f; t += 0.1f) { // until the first finger is where the delete button was
            fingers(canvas, MotionEvent.ACTION_MOVE, c[0] + t * dx, c[1] + t * dy, c[0] - t * dx, c[1] - t * dy);
            draw(canvas); // each frame drawn, as on the screen
        }
        fingers(canvas, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                c[0] + dx, c[1] + dy, c[0] - dx, c[1] - dy);
        fingers(canvas, secondDown, c[0] + dx, c[1] + dy, c[0] - dx, c[1] - dy);
        fingers(canvas, MotionEvent.ACTION_MOVE, c[0] + dx, c[1] + dy, c[0] - dx, c[1] - dy);
        draw(canvas);
        fingers(canvas, MotionEvent.ACTION_MOVE, c[0] + dx, c[1] + dy, c[0] - 1.1f * dx, c[1] - 1.1f * dy);
        draw(canvas);
        Thread.sleep(350);
        touch(canvas, MotionEvent.ACTION_UP, c[0] + dx, c[1] + dy);
        assertEquals(1, canvas.getDecoItemsSize()); // not deleted by the button that was under the finger
        assertTrue(canvas.getSelectedItem() == sticker);
        assertTrue(sticker.isFlipped());
        draw(canvas);
        float[] r = sticker.getRotateButtonPoint(dp32, dp32); // pinched with the first finger put down on its handle
        float rx = r[0] + dp32 / 2f, ry = r[1] + dp32 / 2f, w0 = sticker.getWidth();
        c = sticker.getCenter().clone();
        spreadFrom(canvas, rx, ry, c);
        touch(canvas, MotionEvent.ACTION_UP, c[0] + 1.5f * (rx - c[0]), c[1] + 1.5f * (ry - c[1]));
        assertTrue(canvas.getSelectedItem() == sticker); // still held, and enlarged
        assertTrue(sticker.getWidth() > w0);
        draw(canvas);
        delete = sticker.getDeleteButtonPoint(dp32, dp32);
        float delX = delete[0] + dp32 / 2f, delY = delete[1] + dp32 / 2f;
        canvas.bringItemToFront(text); // the text brought over the sticker, as a tap on it does, and laid with the ✕ 3 px inside its box's top left corner
        text.translate(delX - 3 - text.getPoints()[0], delY - 3 - text.getPoints()[1]);
        draw(canvas);
        c = sticker.getCenter().clone();
        float holdX = c[0] + 0.75f * (sticker.getDstPoints()[12] - c[0]), holdY = c[1] + 0.75f * (sticker.getDstPoints()[13] - c[1]);
        touch(canvas, MotionEvent.ACTION_DOWN, holdX, holdY); // the sticker pressed and held clear of the text: selected, and left under it
        Thread.sleep(350);
        touch(canvas, MotionEvent.ACTION_UP, holdX, holdY);
        assertTrue(canvas.getSelectedItem() == sticker && text.contains(delX, delY) && canvas.getItems().indexOf(text) < canvas.getItems().indexOf(sticker));
        draw(canvas); // its ✕ drawn over the text's empty corner
        org.robolectric.util.ReflectionHelpers.setField(editor, "processing", true); // tapped while a re-layout runs: nothing happens
        touch(canvas, MotionEvent.ACTION_DOWN, delete[0] + dp32 / 2f, delete[1] + dp32 / 2f);
        touch(canvas, MotionEvent.ACTION_UP, delete[0] + dp32 / 2f, delete[1] + dp32 / 2f);
        assertEquals(1, canvas.getDecoItemsSize());
        org.robolectric.util.ReflectionHelpers.setField(editor, "processing", false); // and the canvas still answers after it
        touch(canvas, MotionEvent.ACTION_DOWN, delete[0] + dp32 / 2f, delete[1] + dp32 / 2f);
        touch(canvas, MotionEvent.ACTION_UP, delete[0] + dp32 / 2f, delete[1] + dp32 / 2f);
        assertEquals(0, canvas.getDecoItemsSize());
        assertEquals(View.GONE, editor.findViewById(R.id.editor_wipeout).getVisibility()); // no sticker to erase

        java.util.Set<Float> spots = new java.util.HashSet<>(); // the same sticker tapped again lands shifted sideways at random
        RecyclerView again = page(openPanel(editor));
        for (int i = 0; i < 4; i++) {
            again.getChildAt(0).findViewById(R.id.sticker_image_view_layout).performClick();
            spots.add(((StickerItem) canvas.getDeconItems().get(i)).getTranslateX());
        }
        assertTrue(spots.toString(), spots.size() > 1);
        StickerItem under = (StickerItem) canvas.getDeconItems().get(2), over = (StickerItem) canvas.getDeconItems().get(3);
        draw(canvas);
        over.translate(under.getDstPoints()[0] - over.getCenter()[0], under.getDstPoints()[1] - over.getCenter()[1]); // the last over the one before's top left corner
        draw(canvas);
        float heldX = (under.getCenter()[0] + under.getDstPoints()[8]) / 2, heldY = (under.getCenter()[1] + under.getDstPoints()[9]) / 2;
        touch(canvas, MotionEvent.ACTION_DOWN, heldX, heldY); // the one under dragged and held: selected where it is, its buttons drawn over the other
        touch(canvas, MotionEvent.ACTION_MOVE, heldX + 5, heldY + 5);
        Thread.sleep(350);
        touch(canvas, MotionEvent.ACTION_UP, heldX + 5, heldY + 5);
        assertTrue(canvas.getSelectedItem() == under);
        draw(canvas);
        float[] hidden = under.getDeleteButtonPoint(dp32, dp32);
        assertTrue(over.contains(hidden[0] + dp32 / 2f, hidden[1] + dp32 / 2f));
        touch(canvas, MotionEvent.ACTION_DOWN, hidden[0] + dp32 / 2f, hidden[1] + dp32 / 2f); // a tap on its ✕, drawn over the other
        touch(canvas, MotionEvent.ACTION_UP, hidden[0] + dp32 / 2f, hidden[1] + dp32 / 2f);
        assertEquals("the one under deleted", 3, canvas.getDecoItemsSize());
        touch(canvas, MotionEvent.ACTION_DOWN, hidden[0] + dp32 / 2f, hidden[1] + dp32 / 2f); // tapped again there, the other is selected
        touch(canvas, MotionEvent.ACTION_UP, hidden[0] + dp32 / 2f, hidden[1] + dp32 / 2f);
        assertTrue(canvas.getSelectedItem() == over);

        draw(canvas);
        float[] last = over.getCenter().clone();
        touch(canvas, MotionEvent.ACTION_DOWN, last[0], last[1]); // the sticker added last let go, then tapped: Erase shows
        touch(canvas, MotionEvent.ACTION_UP, last[0], last[1]);
        Thread.sleep(350);
        touch(canvas, MotionEvent.ACTION_DOWN, last[0], last[1]);
        touch(canvas, MotionEvent.ACTION_UP, last[0], last[1]);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.editor_wipeout).getVisibility());
        WatermarkJobsTest.addName(editor); // a name from the watermark tool takes the selection, and Erase goes
        assertEquals(View.GONE, editor.findViewById(R.id.editor_wipeout).getVisibility());
        canvas.delWaterMarkItem(canvas.getWaterMarkItems().get(0), true); // the name deleted, so the save keeps none, and the sticker tapped again
        touch(canvas, MotionEvent.ACTION_DOWN, last[0], last[1]);
        touch(canvas, MotionEvent.ACTION_UP, last[0], last[1]);
        Intent result = com.bravonex.app.cloud.share.ResultPageJobsTest.save(editor);
        Bitmap saved = android.graphics.BitmapFactory.decodeFile(com.bravonex.app.cloud.share.newshare.ShareInfo.fromIntent(result).getPath());
        int pixel = saved.getPixel((int) (last[0] * saved.getWidth() / canvas.getWidth()), (int) (last[1] * saved.getHeight() / canvas.getHeight()));
        assertTrue(Integer.toHexString(pixel), Color.green(pixel) > 200 && Color.blue(pixel) < 120); // the green emoji, in the save
        shadowOf(editor).receiveResult(result, Activity.RESULT_CANCELED, null); // Back from the result page
        assertNull(canvas.getSelectedItem());
        assertEquals(View.GONE, editor.findViewById(R.id.editor_wipeout).getVisibility()); // no Erase left with nothing selected
        text = TextJobsTest.addText(editor, "A long line of text that runs on and on, well past the width of the box it starts in, so it could wrap.");
        float wrap = text.wrapWidth; // wrapped at the canvas's width as typed
        draw(canvas); // pinched with the first finger on the text's wrap handle, that finger lifted first
        text.updateMatrix();
        float wx = text.getPoints()[6], wy = text.getPoints()[7];
        c = text.getCenter().clone();
        spreadFrom(canvas, wx, wy, c);
        fingers(canvas, MotionEvent.ACTION_POINTER_UP, c[0] + 1.5f * (wx - c[0]), c[1] + 1.5f * (wy - c[1]), c[0] - 1.5f * (wx - c[0]), c[1] - 1.5f * (wy - c[1]));
        touch(canvas, MotionEvent.ACTION_UP, c[0] - 1.5f * (wx - c[0]), c[1] - 1.5f * (wy - c[1]));
        assertTrue(canvas.getSelectedItem() == text);
        assertEquals(wrap, text.wrapWidth, 0f); // scaled, not re-wrapped
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy canvas cannot draw the item's buttons far off itself
    public void aStickerDraggedOffTheCanvasComesBackWhenLetGo() throws Exception {
        editor = EditorJobsTest.openEditor();
        page(openPanel(editor)).getChildAt(0).findViewById(R.id.sticker_image_view_layout).performClick();
        PhotoView canvas = editor.getPhotoView();
        StickerItem sticker = (StickerItem) canvas.getDeconItems().get(0);
        // not where the tap's random sideways shift put it, but 14 px left of the middle: from there the
        // 30 px frame that first takes it off the canvas leaves its right edge just off it too
        sticker.setTranslateX(-14);
        draw(canvas);
        float[] center = sticker.getCenter().clone();
        touch(canvas, MotionEvent.ACTION_DOWN, center[0], center[1]);
        for (int dx = 30; dx <= 600; dx += 30) { // each frame drawn, as on the screen
            touch(canvas, MotionEvent.ACTION_MOVE, center[0] - dx, center[1]);
            draw(canvas);
        }
        Thread.sleep(350); // a drag, not a tap
        touch(canvas, MotionEvent.ACTION_UP, center[0] - 600, center[1]);
        draw(canvas);
        assertTrue("its right edge is back on the canvas", sticker.getDstPoints()[4] > 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h800dp-xxhdpi") // at 3 px a dp the 6 dp brush is 18 px wide
    public void partOfAStickerIsWipedOutUndoneRedoneAndKept() throws Exception {
        editor = EditorJobsTest.openEditor();
        page(openPanel(editor)).getChildAt(0).findViewById(R.id.sticker_image_view_layout).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.editor_wipeout).getVisibility()); // the sticker added is selected: it can be erased at once
        PhotoView canvas = editor.getPhotoView();
        StickerItem sticker = (StickerItem) canvas.getDeconItems().get(0);
        draw(canvas);
        Bitmap before = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        sticker.draw(new Canvas(before));
        editor.findViewById(R.id.editor_wipeout).performClick();
        WipeOutSurfaceView surface = editor.getWipeoutTool().getView();
        // the system's part: the erase surface is made at the canvas's size
        surface.surfaceCreated(surface.getHolder());
        surface.surfaceChanged(surface.getHolder(), PixelFormat.TRANSPARENT, canvas.getWidth(), canvas.getHeight());
        float[] center = sticker.getCenter();
        touch(surface, MotionEvent.ACTION_DOWN, center[0] - 30, center[1]);
        touch(surface, MotionEvent.ACTION_MOVE, center[0], center[1]);
        touch(surface, MotionEvent.ACTION_UP, center[0] + 30, center[1]);
        View undo = editor.findViewById(R.id.action_panel_undo);
        View redo = editor.findViewById(R.id.action_panel_redo);
        assertTrue(undo.isEnabled());
        undo.performClick();
        assertFalse(editor.getWipeoutTool().canUndo());
        redo.performClick();
        assertTrue(editor.getWipeoutTool().canUndo());
        Bitmap shown = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        surface.drawDoodles(new Canvas(shown), new Canvas(surface.getMaskBitmap())); // the surface's frame before Done
        assertTrue(Color.alpha(shown.getPixel((int) center[0], (int) center[1])) < 128); // shows the stroke erased (soft-edged)
        editor.findViewById(R.id.action_panel_done).performClick();
        draw(canvas);
        Bitmap after = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        sticker.draw(new Canvas(after));
        // down the centre column, as many rows of the sticker stay erased after Done as were erased while rubbing (18 at 3 px a dp)
        long liveRows = IntStream.range((int) center[1] - 30, (int) center[1] + 30).filter(y -> Color.alpha(before.getPixel((int) center[0], y)) == 255 && Color.alpha(shown.getPixel((int) center[0], y)) < 128).count();
        long keptRows = IntStream.range((int) center[1] - 30, (int) center[1] + 30).filter(y -> Color.alpha(before.getPixel((int) center[0], y)) == 255 && Color.alpha(after.getPixel((int) center[0], y)) < 128).count();
        assertEquals(liveRows, keptRows, 2);
        assertNull(editor.getSupportFragmentManager().findFragmentByTag(EditorActivity.TAG_WIPE_OUT));
        assertFalse(sticker.bitmap.isRecycled()); // the sticker keeps its own art under the erased strokes
        assertEquals(View.VISIBLE, editor.findViewById(R.id.editor_wipeout).getVisibility()); // the still-selected sticker can be erased again
        editor.findViewById(R.id.editor_wipeout).performClick();
        editor.openTool("sticker"); // another tool ends the erase, as Done does
        assertNull(editor.getSupportFragmentManager().findFragmentByTag(EditorActivity.TAG_WIPE_OUT));
        assertFalse(editor.getWipeoutTool().isStickerSelected());
        assertFalse(sticker.hideBorder);
        editor.findViewById(R.id.editor_wipeout).performClick();
        touch(surface, MotionEvent.ACTION_DOWN, center[0] - 30, center[1] + 20);
        touch(surface, MotionEvent.ACTION_MOVE, center[0], center[1] + 20);
        touch(surface, MotionEvent.ACTION_UP, center[0] + 30, center[1] + 20);
        EditorActivity turned = EditorJobsTest.screen.recreate().get(); // the phone turned while erasing
        StandIn.await(() -> !turned.isProcessing());
        assertNull(turned.getSupportFragmentManager().findFragmentByTag(EditorActivity.TAG_WIPE_OUT)); // no dead erase bar over Back and Save
        StickerItem kept = (StickerItem) turned.getPhotoView().getDeconItems().get(0);
        assertFalse(kept.hideBorder); // its frame shows again
        Bitmap drawn = Bitmap.createBitmap(turned.getPhotoView().getWidth(), turned.getPhotoView().getHeight(), Bitmap.Config.ARGB_8888);
        kept.draw(new Canvas(drawn));
        assertTrue(Color.alpha(drawn.getPixel((int) center[0], (int) center[1] + 20)) < 128); // the stroke drawn before the turn stays erased
        editor = turned; // its panel is the one closed after the test
        page(openPanel(turned)).getChildAt(0).findViewById(R.id.sticker_image_view_layout).performClick(); // a sticker added from the panel is erased at once
        turned.findViewById(R.id.editor_wipeout).performClick();
        assertFalse(turned.isFragmentShown(EditorActivity.TAG_STICKER)); // Erase closes the panel: no sticker is added unseen under the erase
        turned.openTool("ratio"); // the erase ends, the sticker stays selected
        turned.findViewById(R.id.editor_wipeout).performClick();
        assertNull(turned.findViewById(R.id.ratio_list)); // Erase closes any panel: no ratio rebuilds the canvas under the erase
        StickerItem erased = (StickerItem) turned.getPhotoView().getSelectedItem();
        editor = EditorJobsTest.turnWhileAway(); // erasing, another screen on top, then turned
        assertNull(editor.getSupportFragmentManager().findFragmentByTag(EditorActivity.TAG_WIPE_OUT));
        assertFalse(erased.hideBorder); // handed over with its frame shown
    }

    /** The panel from the app's start, with the packs it fetches from the app-server stand-in once the store tells of a download. */
    private static HListView fetchPacks(EditorActivity editor) {
        openPanel(editor);
        editor.sendBroadcast(new Intent("ACTION_STICKER_DOWNLOADED"));
        HListView packs = editor.findViewById(R.id.sticker_data_list);
        // free crop, the paid pack picked from the list, emoji, text, and the new pack
        StandIn.await(() -> packs.getAdapter().getCount() == 5);
        return packs;
    }

    @Test
    public void aNewPackFromTheServerIsDownloadedInThePanelAndItsStickerAdded() throws Exception {
        editor = EditorJobsTest.openEditor();
        shadowOf(editor.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HListView packs = fetchPacks(editor);
        ViewPager pager = editor.findViewById(R.id.sticker_view_page);
        int pages = pager.getAdapter().getCount();
        packs.performItemClick(null, 4, 0);
        View detail = detailPage(editor);
        assertEquals("Cats", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        ViewGroup tabs = (ViewGroup) packs.getChildAt(0); // the strip's row of tabs
        assertEquals(View.VISIBLE, tabs.getChildAt(4).findViewById(R.id.slidingmenu_image_state).getVisibility()); // the new pack's tab, with its download badge
        detail.findViewById(R.id.download_btn).performClick();
        StandIn.await(() -> pager.getAdapter().getCount() == pages + 1); // the pack's page, shown
        assertEquals(View.INVISIBLE, tabs.getChildAt(2).findViewById(R.id.slidingmenu_image_state).getVisibility()); // its tab, now after the paid pack's, without it
        detail.findViewById(R.id.download_btn).performClick(); // Use: the dialog closes
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(editor.getSupportFragmentManager().findFragmentByTag(EditorActivity.TAG_STICKER).getChildFragmentManager()
                .findFragmentByTag(DetailPreviewDlgFragment.TAG));

        page(pager).getChildAt(0).findViewById(R.id.sticker_image_view_layout).performClick();
        StickerItem sticker = (StickerItem) editor.getPhotoView().getDeconItems().get(0);
        assertEquals("cats", sticker.filePath);
        assertTrue(sticker.photoPath.endsWith("/.sticker/cats1/cats01.png"));
        assertTrue(new File(sticker.photoPath).isFile());

        // removed in the panel's store's My items: back in the editor, the panel no longer lists it
        editor.findViewById(R.id.pg_store_icon_font_root).performClick();
        StoreActivity store = (StoreActivity) AppStart.start(shadowOf(editor).getNextStartedActivity()).get();
        store.findViewById(R.id.store_manager).performClick();
        Activity manager = AppStart.start(shadowOf(store).getNextStartedActivity()).get();
        View[] cats = new View[1];
        StandIn.await(() -> {
            RecyclerView list = manager.findViewById(R.id.manager_recycle);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.name);
                cats[0] = name != null && "Cats".equals(name.getText().toString()) ? list.getChildAt(i) : cats[0];
            }
            return cats[0] != null;
        });
        cats[0].findViewById(R.id.manager_btn).performClick();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.await(() -> pager.getAdapter().getCount() == pages);
    }

    @Test
    public void aPaidPackFromTheServerStaysLockedForAnUnpaidUser() throws Exception {
        editor = EditorJobsTest.openEditor();
        HListView packs = fetchPacks(editor);
        packs.performItemClick(null, 1, 0);
        View detail = detailPage(editor);
        assertEquals("Gold", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.premium_area).getVisibility());
        detail.findViewById(R.id.download_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, packs.getAdapter().getCount());
        assertFalse(new File(editor.getFilesDir(), "resources/.sticker/gold1/gold01.png").exists());

        // the dialog's arrow shows the next pack
        View dialog = editor.getSupportFragmentManager().findFragmentByTag(EditorActivity.TAG_STICKER).getChildFragmentManager()
                .findFragmentByTag(DetailPreviewDlgFragment.TAG).getView();
        ViewPager pages = find(dialog, ViewPager.class);
        int shown = pages.getCurrentItem();
        dialog.findViewById(R.id.icon_tv_next).performClick();
        assertEquals(shown + 1, pages.getCurrentItem());

        editor = EditorJobsTest.screen.recreate().get(); // turned with the dialog open: it closes, not left empty
        StandIn.await(() -> !editor.isProcessing());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(editor.getSupportFragmentManager().findFragmentByTag(EditorActivity.TAG_STICKER).getChildFragmentManager()
                .findFragmentByTag(DetailPreviewDlgFragment.TAG));
        HListView turned = editor.findViewById(R.id.sticker_data_list); // the panel's packs open their detail again
        StandIn.await(() -> turned.getAdapter() != null && turned.getAdapter().getCount() == 5);
        turned.performItemClick(null, 4, 0);
        assertEquals("Cats", ((TextView) detailPage(editor).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void theStoreButtonOpensTheStoreOnItsStickerPage() throws Exception {
        editor = EditorJobsTest.openEditor();
        openPanel(editor);
        editor.findViewById(R.id.pg_store_icon_font_root).performClick();
        Intent started = shadowOf(editor).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra("tab", -1));
        StoreActivity store = (StoreActivity) AppStart.start(started).get();
        ViewPager pages = store.findViewById(R.id.store_pager);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pages.getAdapter().instantiateItem(pages, pages.getCurrentItem()) instanceof StoreStickerFragment);

        // a pack downloaded there with no store list stored yet, and back soon after: the panel lists each pack once
        HListView packs = editor.findViewById(R.id.sticker_data_list);
        EditorJobsTest.screen.pause().stop();
        Intent downloaded = new Intent("ACTION_STICKER_DOWNLOADED"); // as the store's download sends it
        downloaded.putExtra("EXTRA_PROC_NAME", ProcessCheck.getProcessName());
        store.sendBroadcast(downloaded);
        EditorJobsTest.screen.restart().start().resume(); // no list stored yet: the panel retries in 500 ms
        StandIn.await(() -> StickerUtils.loadStoredStickers() != null); // the fetch's answer, the clock held
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the retry's time passes
        assertEquals(5, packs.getAdapter().getCount()); // free crop, the paid pack (once), emoji, text, the new pack
    }

    @Test
    public void theCutOutStripListsOnlyTheCutOutsItKeeps() throws Exception {
        File dir = new File(com.bravonex.imagelib.util.BitmapProcessor.getRootPath() + com.bravonex.imagelib.ImageLibPaths.FilterAnalytics.getFreeCropPath());
        dir.mkdirs();
        File[] cuts = new File[101]; // one more than the strip keeps: the oldest is deleted
        try {
            for (int i = 0; i < cuts.length; i++) {
                cuts[i] = new File(dir, "many" + i + ".png");
                try (java.io.FileOutputStream out = new java.io.FileOutputStream(cuts[i])) {
                    Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                cuts[i].setLastModified(1_000_000L * (i + 1));
            }
            editor = EditorJobsTest.openEditor();
            openPanel(editor);
            StickerListBuilder pages = (StickerListBuilder) org.robolectric.util.ReflectionHelpers.getField(
                    editor.getSupportFragmentManager().findFragmentByTag(EditorActivity.TAG_STICKER), "stickerPageManager");
            assertFalse(cuts[0].exists());
            for (StickerCategory page : pages.getGroups()) {
                for (ResourceItem item : page.items) {
                    if (item.isFreeCrop && !StickerListBuilder.isFreeCropItem(item)) {
                        assertTrue("no cell for a deleted cut-out: " + item.imagePath, new File(item.imagePath).exists());
                    }
                }
            }
        } finally {
            for (File cut : cuts) {
                if (cut != null) cut.delete();
            }
        }
    }
}
