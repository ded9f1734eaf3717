package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.AppStart;
import com.bravonex.app.MainPageActivity;
import com.bravonex.app.R;
import com.bravonex.app.cloud.share.ResultPageJobsTest;
import com.bravonex.app.cloud.share.newshare.ShareInfo;
import com.bravonex.testing.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The collage editor's jobs, from the main page's card through the picker. */
@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest {

    /** Main page grid card, the picker with two photos picked, the editor they open. */
    public static EditorActivity openEditor() throws Exception {
        return openEditor(R.id.cvGrid, 2);
    }

    /** The main page's card (grid or scrapbook), the picker with count photos picked, the editor. */
    static EditorActivity openEditor(int card, int count) throws Exception {
        TestMediaStore.install();
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        for (int i = 0; i < count; i++) {
            TestMediaStore.addImage(dir, "p" + i + ".png", 100 * (i + 1));
        }
        // a grid of several photos picks with layouts (ImageContainer.isEnableImageSelectWithLayout)
        if (card == R.id.cvGrid) {
            return edit(pick(openPicker(card, PhotoSelectorWithLayoutActivity.class), count));
        }
        return edit(pick(openPicker(card, PhotoSelectorActivity.class), count));
    }

    /** Main page grid card, the picker's two newest media picked, the editor they open. */
    static EditorActivity pickTwo() throws Exception {
        return edit(pick(openPicker(R.id.cvGrid, PhotoSelectorWithLayoutActivity.class), 2));
    }

    /** The editor screen edit opened last, to pause and resume it. */
    public static ActivityController<EditorActivity> screen;

    /** The editor turned while another screen is on top: the state was saved at stop, and a device saves none again. */
    static EditorActivity turnWhileAway() {
        EditorActivity away = screen.get();
        android.os.Bundle saved = new android.os.Bundle();
        screen.pause().stop().saveInstanceState(saved);
        org.robolectric.util.ReflectionHelpers.setField(android.app.Activity.class, away, "mChangingConfigurations", true);
        screen.destroy();
        screen = Robolectric.buildActivity(EditorActivity.class, away.getIntent()).setup(saved);
        StandIn.await(() -> !screen.get().isProcessing());
        return screen.get();
    }

    /** The picker's picks go on to the editor. */
    public static EditorActivity edit(ImageSelectorBase picker) {
        picker.findViewById(R.id.picker_next).performClick();
        Intent edit = shadowOf(picker).getNextStartedActivity();
        ActivityController<EditorActivity> editor = Robolectric.buildActivity(EditorActivity.class, edit).setup();
        StandIn.await(() -> !editor.get().isProcessing());
        screen = editor;
        return editor.get();
    }

    /** From the app's start, clicks a main page card and returns the picker it opens, of that class. */
    public static <T extends ImageSelectorBase> T openPicker(int card, Class<T> type) {
        MainPageActivity main = AppStart.mainPage();
        main.findViewById(card).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), pick.getComponent().getClassName());
        ActivityController<T> opened = Robolectric.buildActivity(type, pick).setup();
        pickerScreen = opened;
        shadowOf(Looper.getMainLooper()).idle();
        return opened.get();
    }

    /** The picker screen openPicker opened last, to turn it. */
    public static ActivityController<? extends ImageSelectorBase> pickerScreen;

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

    /** The button of a tool in the editor's menu. */
    static View tool(EditorActivity editor, String tool) {
        return editor.findViewById(R.id.editor_menu).findViewWithTag(tool);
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
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the default graphics decode any bytes
    public void aPhotoThatCannotBeReadLeavesTheEditorUsable() throws Exception {
        TestMediaStore.install();
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        TestMediaStore.addImage(dir, "p0.png", 100);
        File broken = TestMediaStore.addImage(dir, "p1.png", 200);
        ImageSelectorBase picker = pick(openPicker(R.id.cvGrid, PhotoSelectorWithLayoutActivity.class), 2);
        java.nio.file.Files.write(broken.toPath(), new byte[]{1, 2, 3});
        EditorActivity editor = edit(picker); // the load ends with its error and the editor is no longer busy
        editor.openTool("layout");
        assertNotNull(editor.currentFragment);
        assertNull(com.bravonex.app.cloud.share.ResultPageJobsTest.save(editor)); // no canvas to save: nothing happens
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the cells draw as on a device
    public void theEditorShowsThePickedPhotos() throws Exception {
        EditorActivity editor = openEditor();
        assertEquals(2, ImageContainer.getInstance().getImages().length);
        for (int id = 1; id <= 2; id++) {
            MaskedImageView cell = editor.findViewById(id);
            assertNotNull(cell.getBitmap());
            Bitmap shown = Bitmap.createBitmap(cell.getLayoutParams().width, cell.getLayoutParams().height, Bitmap.Config.ARGB_8888);
            cell.draw(new android.graphics.Canvas(shown));
            assertEquals(Color.BLUE, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)); // the photo, blue
        }
        assertEquals(View.GONE, editor.findViewById(R.id.editor_placeholder).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        // the canvas shows whole: the loaders leave room for the editor's own bars, no action bar
        assertEquals(editor.findViewById(R.id.editor_canvas).getLayoutParams().height, editor.getPhotoView().getHeight());
    }

    @Test
    public void addPhotoPicksOneMorePhotoIntoTheGrid() throws Exception {
        EditorActivity editor = openEditor();
        TextJobsTest.addText(editor, "Hello");
        editor.onBackPressed(); // the text menu closes
        StickerJobsTest.page(StickerJobsTest.openPanel(editor)).getChildAt(0).findViewById(R.id.sticker_image_view_layout).performClick();
        editor.closeFragment(EditorActivity.TAG_STICKER); // the added sticker stays selected
        tool(editor, "add").performClick();
        editor.findViewById(R.id.add_photo_to_grid).performClick();

        PhotoSelectorActivity picker = Robolectric.buildActivity(PhotoSelectorActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup().get();
        pick(picker, 1).findViewById(R.id.picker_next).performClick();
        ActivityController<EditorActivity> turning = Robolectric.buildActivity(EditorActivity.class,
                shadowOf(picker).getNextStartedActivity()).create().start();
        assertTrue(turning.get().isProcessing()); // the new photo still loads
        turning.recreate(); // the phone turned on the waiting page: the editor built again takes the canvas's items
        EditorActivity again = turning.get();
        StandIn.await(() -> !again.isProcessing());
        assertEquals(3, ImageContainer.getInstance().getImages().length);
        for (int id = 1; id <= 3; id++) {
            assertNotNull(((MaskedImageView) again.findViewById(id)).getBitmap());
        }
        assertEquals(1, again.getPhotoView().getTextItemSize()); // the canvas's text stays
        assertFalse(again.getPhotoView().getDeconItems().get(0).isSelected()); // the sticker stays, unselected as the new canvas

        shadowOf(again).clearNextStartedActivities(); // the one pick went on to the editor by itself, then again by Next
        tool(again, "add").performClick(); // once more, and the picker left without a pick
        again.findViewById(R.id.add_photo_to_grid).performClick();
        PhotoSelectorActivity left = Robolectric.buildActivity(PhotoSelectorActivity.class,
                shadowOf(again).getNextStartedActivity()).setup().get();
        left.findViewById(R.id.picker_back).performClick();
        Intent back = shadowOf(left).getNextStartedActivity(); // the collage comes back as it was
        assertEquals(EditorActivity.class.getName(), back.getComponent().getClassName());
        EditorActivity restored = Robolectric.buildActivity(EditorActivity.class, back).setup().get();
        StandIn.await(() -> !restored.isProcessing());
        assertEquals(3, ImageContainer.getInstance().getImages().length);
        assertEquals(1, restored.getPhotoView().getTextItemSize());
        tool(restored, "add").performClick(); // once more, and a new collage started while that picker is open
        restored.findViewById(R.id.add_photo_to_grid).performClick();
        shadowOf(restored).getNextStartedActivity();
        ImageSelectorBase fresh = openPicker(R.id.cvGrid, PhotoSelectorWithLayoutActivity.class);
        assertEquals(EditorActivity.ADD_NONE, EditorActivity.pendingAdd); // the next editor adds nothing to the old collage
        fresh.findViewById(R.id.picker_back).performClick();
        assertNull(shadowOf(fresh).getNextStartedActivity()); // back to the main page, not to the old collage
        openEditor(); // a new grid of two from the main page
        assertEquals(2, ImageContainer.getInstance().getImages().length);
    }

    @Test
    public void addPhotoOnTopPutsThePickOverTheCanvasWithItsItems() throws Exception {
        EditorActivity editor = openEditor();
        ActivityController<EditorActivity> first = screen;
        TextJobsTest.addText(editor, "Hello");
        editor.onBackPressed();
        StickerJobsTest.page(StickerJobsTest.openPanel(editor)).getChildAt(0).findViewById(R.id.sticker_image_view_layout).performClick();
        tool(editor, "add").performClick();
        editor.findViewById(R.id.add_photo_on_it).performClick();

        PhotoSelectorActivity picker = Robolectric.buildActivity(PhotoSelectorActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup().get();
        assertEquals(ImageSelectorBase.SelectMode.SELECT_FOR_IMAGE_ITEMS, picker.getSelectMode()); // no clips: one could not be drawn on top
        first.pause().stop().destroy(); // the finished editor goes
        pick(picker, 1).findViewById(R.id.picker_next).performClick();
        ActivityController<EditorActivity> turning = Robolectric.buildActivity(EditorActivity.class,
                shadowOf(picker).getNextStartedActivity()).create().start();
        assertTrue(turning.get().isProcessing()); // the canvas still loads
        turning.recreate(); // the phone turned on the waiting page: the editor built again places the pick
        StandIn.await(() -> !turning.get().isProcessing());
        turning.recreate(); // turned again once loaded: the pick is not placed twice
        EditorActivity again = turning.get();
        StandIn.await(() -> !again.isProcessing());
        assertEquals(2, ImageContainer.getInstance().getImages().length); // the grid stays of two
        assertEquals(1, again.getPhotoView().getTextItemSize()); // the canvas's text stays
        assertEquals(2, again.getPhotoView().getDecoItemsSize()); // the sticker, and the pick over the canvas
        assertNotNull(((StickerItem) again.getPhotoView().getDeconItems().get(0)).bitmap);
        StickerItem pick = (StickerItem) again.getPhotoView().getDeconItems().get(1);
        pick.updateMatrix();
        assertEquals(0.3f, pick.getCenter()[1] / again.findViewById(R.id.editor_canvas).getLayoutParams().height, 0.02f); // 30% down the canvas, as a sticker lands
    }

    @Test
    public void aRecreatedEditorKeepsItsOpenPanel() throws Exception {
        openEditor();
        TextJobsTest.addText(screen.get(), "Hello");
        screen.get().onBackPressed(); // the text menu closes
        StickerJobsTest.openPanel(screen.get());
        EditorActivity editor = screen.recreate().get(); // turned with the sticker panel open
        StandIn.await(() -> !editor.isProcessing());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the panel lists its stickers
        StickerJobsTest.page(editor.findViewById(R.id.sticker_view_page)).getChildAt(0).findViewById(R.id.sticker_image_view_layout).performClick();
        assertEquals(1, editor.getPhotoView().getDecoItemsSize());
        tool(editor, "layout").performClick();
        editor.findViewById(R.id.more_btn).performClick(); // and its more-layouts page
        org.robolectric.RuntimeEnvironment.setQualifiers("+land");
        EditorActivity again = screen.recreate().get();
        assertNotNull(again.getSupportFragmentManager().findFragmentByTag("FragmentMoreLayout"));
        assertTrue(again.findViewById(R.id.editor_menu).getVisibility() != View.VISIBLE); // the tool bar stays hidden under the page
        again.onBackPressed(); // the page closes
        shadowOf(Looper.getMainLooper()).idle();
        again.onBackPressed();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("FragmentLayout"));
        assertFalse(again.isFinishing());
        StandIn.await(() -> !again.isProcessing());
        assertEquals(1, again.getPhotoView().getTextItemSize()); // the canvas's items turn with it
        assertEquals(1, again.getPhotoView().getDecoItemsSize());
        assertNotNull(((StickerItem) again.getPhotoView().getDeconItems().get(0)).bitmap);
        EditorActivity back = turnWhileAway();
        assertEquals(1, back.getPhotoView().getTextItemSize());
        assertEquals(1, back.getPhotoView().getDecoItemsSize());
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void doodleDrawsStrokesOverTheCanvasWhileItIsOn() throws Exception {
        EditorActivity editor = openEditor();
        tool(editor, "draw").performClick();
        ViewGroup overlay = editor.findViewById(R.id.editor_overlay);
        DoodleView doodle = null;
        for (int i = 0; i < overlay.getChildCount(); i++) {
            if (overlay.getChildAt(i) instanceof DoodleView) {
                doodle = (DoodleView) overlay.getChildAt(i);
            }
        }
        assertNotNull(doodle);
        assertTrue(tool(editor, "draw").isSelected());
        doodle.setColor(Color.GREEN);
        ViewGroup.LayoutParams size = editor.findViewById(R.id.editor_canvas).getLayoutParams();
        assertEquals(size.width, doodle.getLayoutParams().width); // the layer is the collage's size: no stroke off it, unsaved
        assertEquals(size.height, doodle.getLayoutParams().height);
        float y = size.height * 0.8f;
        doodle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        doodle.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, y, 0));
        doodle.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90, y, 0));
        assertEquals(1, doodle.getDoodleList().size());
        assertEquals(3, doodle.getDoodleList().get(0).pointCount());
        // a second finger, then the first lifts: the stroke ends there, not drawn on to the finger that stays
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = at[0].y = 20;
        at[1].x = at[1].y = 300;
        doodle.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_DOWN, 1, fingers, at, 0, 0, 1f, 1f, 0, 0, 0, 0));
        doodle.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, fingers, at, 0, 0, 1f, 1f, 0, 0, 0, 0));
        at[0].x = 30;
        doodle.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 2, fingers, at, 0, 0, 1f, 1f, 0, 0, 0, 0));
        doodle.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_POINTER_UP, 2, fingers, at, 0, 0, 1f, 1f, 0, 0, 0, 0));
        at[1].x = 320;
        MotionEvent.PointerProperties[] second = {fingers[1]};
        MotionEvent.PointerCoords[] secondAt = {at[1]};
        doodle.dispatchTouchEvent(MotionEvent.obtain(0, 70, MotionEvent.ACTION_MOVE, 1, second, secondAt, 0, 0, 1f, 1f, 0, 0, 0, 0));
        doodle.dispatchTouchEvent(MotionEvent.obtain(0, 80, MotionEvent.ACTION_UP, 1, second, secondAt, 0, 0, 1f, 1f, 0, 0, 0, 0));
        for (PointF drawn : doodle.getDoodleList().get(1).getPoints()) {
            assertEquals(20f, drawn.y, 0.01f);
        }
        assertTrue(doodle.undo());

        tool(editor, "draw").performClick(); // off: touches pass to the canvas
        assertFalse(doodle.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        assertEquals(1, doodle.getDoodleList().size());
        // the save has the stroke where it was drawn on the canvas
        Bitmap saved = BitmapFactory.decodeFile(ShareInfo.fromIntent(ResultPageJobsTest.save(editor)).getPath());
        int pixel = saved.getPixel(saved.getWidth() * 50 / size.width, (int) (saved.getHeight() * 0.8f));
        assertTrue(Color.green(pixel) > 200 && Color.red(pixel) < 60);
        pixel = saved.getPixel(saved.getWidth() * 50 / size.width, (int) (saved.getHeight() * 0.8f // near the brush's edge, at the save's scale
                + doodle.getDoodleList().get(0).getBrushWidth() * saved.getWidth() / size.width * 0.3f));
        assertTrue(Integer.toHexString(pixel), Color.green(pixel) > 200 && Color.red(pixel) < 60);
        // drawing on, then another tool: drawing ends, so a drag reaches the sticker, not the doodle layer
        tool(editor, "draw").performClick();
        tool(editor, "sticker").performClick();
        assertFalse(doodle.isDrawing());
        assertFalse(tool(editor, "draw").isSelected());
        // another ratio: the stroke moves with the canvas, keeping its share of the layer's size
        PointF point = doodle.getDoodleList().get(0).getPoints().get(0);
        float shareX = point.x / doodle.getViewWidth();
        editor.openTool("ratio");
        ((ViewGroup) editor.findViewById(R.id.ratio_list)).findViewWithTag(7).performClick(); // 16:9
        GridJobsTest.waitForCanvas(editor);
        assertEquals(16f / 9f, doodle.getViewWidth() / (float) doodle.getViewHeight(), 0.01f);
        assertEquals(shareX, point.x / doodle.getViewWidth(), 0.01f);
        assertEquals(0.8f, point.y / doodle.getViewHeight(), 0.01f);
        // a bigger window (unfolded, split-screen): the editor built again at the new canvas size keeps the stroke's share of it, its brush's too
        float shareBrush = doodle.getDoodleList().get(0).getBrushWidth() / doodle.getViewHeight();
        tool(editor, "draw").performClick(); // drawing on stays on in the editor built again
        RuntimeEnvironment.setQualifiers("w600dp-h900dp");
        EditorActivity turned = screen.recreate().get();
        StandIn.await(() -> !turned.isProcessing());
        ViewGroup layers = (ViewGroup) turned.getPhotoView().getParent();
        DoodleView layer = (DoodleView) layers.getChildAt(layers.indexOfChild(turned.getPhotoView()) + 1);
        Doodle stroke = layer.getDoodleList().get(0);
        assertEquals(600f / 360f, layer.getViewWidth() / (float) doodle.getViewWidth(), 0.05f);
        assertEquals(0.8f, stroke.getPoints().get(0).y / layer.getViewHeight(), 0.02f);
        assertEquals(shareBrush, stroke.getBrushWidth() / layer.getViewHeight(), 0.002f);
        assertTrue(layer.isDrawing());
        assertTrue(tool(turned, "draw").isSelected());
    }
}
