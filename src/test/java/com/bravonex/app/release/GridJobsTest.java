package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.bravonex.app.release.StickerJobsTest.tapMiddle;
import static com.bravonex.app.release.StickerJobsTest.touch;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.R;
import com.bravonex.app.cloud.share.newshare.ShareInfo;
import com.bravonex.app.common.EditorConfig;
import com.bravonex.app.common.LayoutResourcesViewModel;
import com.bravonex.app.resources.layout.CustomGridDownloader;
import com.bravonex.app.resources.layout.LayoutResourceManager;
import com.bravonex.baselib.common.ExifUtils;
import com.bravonex.imagelib.blur.BlurHelper;

import com.bravonex.testing.Media;
import com.bravonex.testing.StandIn;
import com.bravonex.stub.server.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** The grid jobs in the editor: a grid collage, its layouts and edges, and the canvas ratio. */
@RunWith(RobolectricTestRunner.class)
public class GridJobsTest {
    /** From the app's start: the card, the picker with count photos picked, the editor. */
    private static EditorActivity openEditor(int count) throws Exception {
        return EditorJobsTest.openEditor(R.id.cvGrid, count);
    }

    /** Lets the loader's worker decode the photos and the editor put them on the canvas. */
    static void waitForCanvas(EditorActivity editor) {
        shadowOf(Looper.getMainLooper()).idle(); // a reload posted by the last tap starts first
        for (int i = 0; i < 1500 && editor.isProcessing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editor.isProcessing());
    }

    private static View cell(EditorActivity editor, int id) {
        View cell = editor.findViewById(R.id.editor_canvas).findViewById(id);
        assertNotNull("cell " + id, cell);
        return cell;
    }

    @Test
    public void threePhotosFillTheCellsOfTheirLayoutAndTheLayoutToolLaysThemOutAgain() throws Exception {
        EditorActivity editor = openEditor(3);
        int width = editor.findViewById(R.id.editor_canvas).getLayoutParams().width;
        // the first layout for three: two cells above, one below across the canvas
        assertTrue(cell(editor, 1) instanceof MaskedImageView);
        assertEquals(width / 2, cell(editor, 1).getLayoutParams().width, width * 0.02f); // less the spacing
        assertEquals(width, cell(editor, 3).getLayoutParams().width, width * 0.02f);

        editor.openTool("border"); // the outer spacing at its top for these cells
        ((android.widget.SeekBar) editor.findViewById(R.id.outer_seek_bar)).setProgress(100);
        waitForCanvas(editor);
        editor.onBackPressed();

        // the layout tool's strip: three columns
        EditorJobsTest.tool(editor, "layout").performClick();
        View tile = editor.findViewById(R.id.bgthumb_panel).findViewWithTag("grid_3_2");
        assertNotNull(((ImageView) tile.findViewById(R.id.bgthumb)).getDrawable()); // its thumbnail
        tile.performClick();
        waitForCanvas(editor);
        editor.openTool("border"); // reopened, the narrower cells cut the spacing down: the canvas shows the cut spacing, as the save
        waitForCanvas(editor);
        assertEquals(Math.round(ImageContainer.getInstance().getOuter_space() / 100f * width),
                ((android.widget.RelativeLayout.LayoutParams) cell(editor, 1).getLayoutParams()).leftMargin);
        editor.findViewById(R.id.btn_restore).performClick(); // the default spacing back
        waitForCanvas(editor);
        editor.onBackPressed();
        for (int id = 1; id <= 3; id++) {
            assertEquals(width / 3f, cell(editor, id).getLayoutParams().width, width * 0.02f);
        }
        assertEquals("grid_3_2", ImageContainer.getInstance().getLayoutPackageIndex());
    }

    @Test
    public void theMoreLayoutsListLaysThePhotosOutInThePickedLayout() throws Exception {
        EditorActivity editor = openEditor(2);
        EditorJobsTest.tool(editor, "layout").performClick();
        editor.findViewById(R.id.more_btn).performClick();
        RecyclerView list = editor.findViewById(R.id.layouts);
        StandIn.await(() -> list.getChildCount() > 2);
        int ground = ((android.graphics.drawable.ColorDrawable) ((View) list.getParent()).getBackground()).getColor(); // the heading reads on the panel
        assertTrue(androidx.core.graphics.ColorUtils.calculateContrast(((android.widget.TextView) list.getChildAt(0).findViewById(R.id.title)).getCurrentTextColor(), ground) >= 3);
        // a save started with the page open shows its waiting page over the page, whose Cancel takes a finger
        View window = editor.getWindow().getDecorView();
        shadowOf(editor.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        synchronized (BitmapLoader.class) { // the render waits at BitmapLoader.getInstance
            tapMiddle(window, editor.findViewById(R.id.editor_save));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(editor.isProcessing());
            tapMiddle(window, editor.findViewById(R.id.cancel_btn));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(editor.isProcessing());
        }
        StandIn.await(() -> !editor.getPhotoView().lock);
        // a heading, then the layouts for two photos in their order; a finger on the last one picks it, not the strip under the page
        int last = list.getAdapter().getItemCount() - 1;
        list.scrollToPosition(last);
        shadowOf(Looper.getMainLooper()).idle();
        String picked = LayoutResourcesViewModel.instance.getGridLayouts(0, 2).getLayout(last - 1).getLayoutIdOrProductId();
        tapMiddle(window, list.findViewHolderForAdapterPosition(last).itemView);
        StandIn.await(() -> !editor.isProcessing() && picked.equals(ImageContainer.getInstance().getLayoutPackageIndex()));

        assertNull(editor.getSupportFragmentManager().findFragmentByTag("FragmentMoreLayout"));
        assertNotNull(((MaskedImageView) cell(editor, 2)).getBitmap());
        // the first layout, picked next in the strip, stays when the screen turns
        String first = LayoutResourcesViewModel.instance.getGridLayouts(0, 2).getLayout(0).getLayoutIdOrProductId();
        EditorJobsTest.tool(editor, "layout").performClick();
        editor.findViewById(R.id.bgthumb_panel).findViewWithTag(first).performClick();
        waitForCanvas(editor);
        assertEquals(first, ImageContainer.getInstance().getLayoutPackageIndex());
        RuntimeEnvironment.setQualifiers("+land"); // turned sideways
        EditorActivity turned = EditorJobsTest.screen.recreate().get();
        StandIn.await(() -> !turned.isProcessing());
        waitForCanvas(turned);
        assertEquals(first, ImageContainer.getInstance().getLayoutPackageIndex());
        int[] canvasAt = new int[2], menuAt = new int[2];
        turned.findViewById(R.id.editor_canvas).getLocationInWindow(canvasAt);
        turned.findViewById(R.id.editor_menu).getLocationInWindow(menuAt);
        assertTrue("the canvas fits above the menu", canvasAt[1] + turned.findViewById(R.id.editor_canvas).getLayoutParams().height <= menuAt[1]);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the cells draw their photos as on a device
    public void aTapSelectsACellAndATapOnAnotherSwapsTheirPhotos() throws Exception {
        TestMediaStore.install(); // a red, a green and a blue photo
        for (int i = 0; i < 3; i++) {
            TestMediaStore.addImage(new File(Environment.getExternalStorageDirectory(), "DCIM"), "p" + i + ".png", 100 * (i + 1), new int[] {0xFFFF0000, 0xFF00FF00, 0xFF0000FF}[i]);
        }
        EditorActivity editor = EditorJobsTest.edit(EditorJobsTest.pick(EditorJobsTest.openPicker(R.id.cvGrid, PhotoSelectorWithLayoutActivity.class), 3));
        java.util.function.IntUnaryOperator shown = id -> { // the colour in the middle of the cell
            View cell = cell(editor, id);
            Bitmap pixels = Bitmap.createBitmap(cell.getLayoutParams().width, cell.getLayoutParams().height, Bitmap.Config.ARGB_8888);
            cell.draw(new Canvas(pixels));
            return pixels.getPixel(pixels.getWidth() / 2, pixels.getHeight() / 2);
        };
        int[] before = {shown.applyAsInt(2), shown.applyAsInt(3)};
        assertTrue(before[0] != before[1]);
        ImageParams second = ImageContainer.getInstance().getImages()[1];
        ImageParams third = ImageContainer.getInstance().getImages()[2];

        float offset = second.offsetX;
        touch(cell(editor, 2), MotionEvent.ACTION_DOWN, 40, 50); // not the first cell: no cell is selected before a tap
        touch(cell(editor, 2), MotionEvent.ACTION_MOVE, 45, 50); // a finger's wobble, under the touch slop
        touch(cell(editor, 2), MotionEvent.ACTION_UP, 45, 50);
        assertTrue(((MaskedImageView) cell(editor, 2)).selected);
        assertEquals("the photo stays put", offset, second.offsetX, 0f);
        cell(editor, 3).performClick();
        waitForCanvas(editor);

        assertEquals(third, ((MaskedImageView) cell(editor, 2)).getParams());
        assertEquals(second, ((MaskedImageView) cell(editor, 3)).getParams());
        assertEquals(before[1], shown.applyAsInt(2)); // the photos shown swapped too
        assertEquals(before[0], shown.applyAsInt(3));
        ViewGroup.MarginLayoutParams canvas = (ViewGroup.MarginLayoutParams) editor.findViewById(R.id.editor_canvas).getLayoutParams();
        editor.getPhotoView().draw(new Canvas(Bitmap.createBitmap(canvas.leftMargin + canvas.width, canvas.topMargin + canvas.height, Bitmap.Config.ARGB_8888)));
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, canvas.leftMargin + 0.49f * canvas.width, canvas.topMargin + 0.24f * canvas.height, 0);
        assertFalse("the old cell's edge handle is gone", editor.getPhotoView().dispatchTouchEvent(down));
        assertEquals(cell(editor, 3).getLayoutParams().width, editor.findViewById(R.id.editor_canvas).getLayoutParams().width, 0.02f * cell(editor, 3).getLayoutParams().width);

        TextItem text = TextJobsTest.addText(editor, "Hi"); // selected, in the middle of the canvas
        View window = editor.getWindow().getDecorView();
        touch(window, MotionEvent.ACTION_DOWN, 250, 130); // on cell 2, right of the text: lets the text go, and only that
        touch(window, MotionEvent.ACTION_UP, 250, 130);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(text.isSelected());
        assertFalse("no cell is selected: a tap on another would swap the photos", ((MaskedImageView) cell(editor, 2)).selected);
        touch(window, MotionEvent.ACTION_DOWN, 60, 330); // on cell 3, nothing selected: the cell takes the tap
        touch(window, MotionEvent.ACTION_UP, 60, 330);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((MaskedImageView) cell(editor, 3)).selected);
        assertEquals(third, ((MaskedImageView) cell(editor, 2)).getParams());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the save draws as on a device
    public void aPinchZoomsTheCellsPhotoAndLeavesThePhotosInPlace() throws Exception {
        EditorActivity editor = openEditor(2);
        ImageParams first = ImageContainer.getInstance().getImages()[0];
        ImageParams second = ImageContainer.getInstance().getImages()[1];
        cell(editor, 1).performClick(); // selected: a tap on the other cell would swap the photos
        View cell = cell(editor, 2);
        touch(cell, MotionEvent.ACTION_DOWN, 40, 50);
        pinch(cell, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 20);
        pinch(cell, MotionEvent.ACTION_MOVE, 30);
        pinch(cell, MotionEvent.ACTION_MOVE, 50);
        pinch(cell, MotionEvent.ACTION_POINTER_UP, 50); // the first finger lifts, the other stays at 90
        float offset = second.offsetX;
        touch(cell, MotionEvent.ACTION_MOVE, 91, 50);
        assertEquals("the photo follows the finger that stays, no jump", offset + 1, second.offsetX, 0.5f);
        touch(cell, MotionEvent.ACTION_UP, 91, 50);
        waitForCanvas(editor);

        assertEquals(2.5f, second.scale, 0.01f);
        assertEquals(first, ((MaskedImageView) cell(editor, 1)).getParams());
        assertEquals(second, ((MaskedImageView) cell(editor, 2)).getParams());

        // the first photo dragged 3 px down: its top edge, under 6 dp inside the cell, saves on the border as shown
        View left = cell(editor, 1);
        touch(left, MotionEvent.ACTION_DOWN, 40, 50);
        touch(left, MotionEvent.ACTION_MOVE, 40, 70); // past the touch slop, then back to 3 px down
        touch(left, MotionEvent.ACTION_MOVE, 42, 53);
        touch(left, MotionEvent.ACTION_UP, 42, 53);
        Bitmap saved = BitmapFactory.decodeFile(ShareInfo.fromIntent(com.bravonex.app.cloud.share.ResultPageJobsTest.save(editor)).getPath());
        float k = saved.getWidth() / (float) editor.findViewById(R.id.editor_canvas).getLayoutParams().width;
        int pixel = saved.getPixel(saved.getWidth() / 4, (int) ((((ViewGroup.MarginLayoutParams) left.getLayoutParams()).topMargin + 1) * k));
        assertTrue(Integer.toHexString(pixel), android.graphics.Color.blue(pixel) > 200 && android.graphics.Color.red(pixel) < 60);
    }

    /** A two-finger event: the fingers spacing apart, level, the first at (40, 50). */
    private static void pinch(View view, int action, float spacing) {
        long now = android.os.SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 40;
        at[0].y = at[1].y = 50;
        at[1].x = 40 + spacing;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, fingers, at, 0, 0, 1f, 1f, 0, 0, 0, 0));
    }

    /** Spacing that suits the cells where a drag ends stays, though the drag passed a narrower cell. */
    @Test
    public void aDragThatNarrowsACellForAMomentKeepsTheSpacing() throws Exception {
        EditorActivity editor = openEditor(2);
        ImageContainer.getInstance().setOuter_space(20f);
        cell(editor, 2).performClick();
        ViewGroup.MarginLayoutParams canvas = (ViewGroup.MarginLayoutParams) editor.findViewById(R.id.editor_canvas).getLayoutParams();
        editor.getPhotoView().draw(new Canvas(Bitmap.createBitmap(canvas.leftMargin + canvas.width, canvas.topMargin + canvas.height, Bitmap.Config.ARGB_8888)));
        float y = canvas.topMargin + 0.49f * canvas.height;
        touch(editor.getPhotoView(), MotionEvent.ACTION_DOWN, canvas.leftMargin + 0.49f * canvas.width, y);
        touch(editor.getPhotoView(), MotionEvent.ACTION_MOVE, canvas.leftMargin + 0.22f * canvas.width + 2, y); // a 22% cell
        touch(editor.getPhotoView(), MotionEvent.ACTION_MOVE, canvas.leftMargin + 0.5f * canvas.width + 2, y);
        touch(editor.getPhotoView(), MotionEvent.ACTION_UP, canvas.leftMargin + 0.5f * canvas.width + 2, y);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20f, ImageContainer.getInstance().getOuter_space(), 0.01f);
    }

    @Test
    public void draggingTheSharedEdgeMovesBothCellsAndStopsShortOfTheBorder() throws Exception {
        EditorActivity editor = openEditor(2);
        ShapePath left = editor.getItems().get(0).template;
        ShapePath right = editor.getItems().get(1).template;
        cell(editor, 2).performClick(); // selects the right cell: the handles of its inner edges show
        PhotoView photos = editor.getPhotoView();
        ViewGroup.MarginLayoutParams canvas = (ViewGroup.MarginLayoutParams) editor.findViewById(R.id.editor_canvas).getLayoutParams();
        Canvas screen = new Canvas(Bitmap.createBitmap(canvas.leftMargin + canvas.width, canvas.topMargin + canvas.height, Bitmap.Config.ARGB_8888));
        photos.draw(screen);
        float y = canvas.topMargin + 0.49f * canvas.height;
        touch(photos, MotionEvent.ACTION_DOWN, canvas.leftMargin + 0.49f * canvas.width, y); // the left edge's handle
        touch(photos, MotionEvent.ACTION_MOVE, canvas.leftMargin + 0.6f * canvas.width + 2, y); // 10% of the canvas to the right
        assertEquals(60f, left.maxX, 0.01f);
        assertEquals(60f, right.minX, 0.01f);
        assertEquals(40f, right.maxX, 0.01f);
        assertEquals(0.6f * canvas.width, cell(editor, 1).getLayoutParams().width, 0.02f * canvas.width); // the cells follow the edge
        assertTrue(!((MaskedImageView) cell(editor, 1)).selected && ((MaskedImageView) cell(editor, 2)).selected); // still the right cell

        touch(photos, MotionEvent.ACTION_MOVE, canvas.leftMargin + 22f, y); // within the snap distance of the left border
        assertEquals(60f, left.maxX, 0.01f);
        touch(photos, MotionEvent.ACTION_UP, canvas.leftMargin + 22f, y);

        photos.draw(screen); // the handle went with the edge: it takes it on to 70%
        touch(photos, MotionEvent.ACTION_DOWN, canvas.leftMargin + 0.59f * canvas.width, y);
        touch(photos, MotionEvent.ACTION_MOVE, canvas.leftMargin + 0.7f * canvas.width + 2, y);
        touch(photos, MotionEvent.ACTION_UP, canvas.leftMargin + 0.7f * canvas.width + 2, y);
        assertEquals(70f, right.minX, 0.01f);
        EditorJobsTest.tool(editor, "ratio").performClick(); // a panel open: a swipe on the canvas drags no edge
        touch(photos, MotionEvent.ACTION_DOWN, canvas.leftMargin + 0.2f * canvas.width, y);
        touch(photos, MotionEvent.ACTION_MOVE, canvas.leftMargin + 0.4f * canvas.width, y);
        touch(photos, MotionEvent.ACTION_UP, canvas.leftMargin + 0.4f * canvas.width, y);
        assertEquals(70f, right.minX, 0.01f);
        editor.onBackPressed(); // the panel closes

        cell(editor, 1).performClick(); // swaps the photos: the dragged edge stays
        waitForCanvas(editor);
        assertEquals(0.7f * canvas.width, cell(editor, 1).getLayoutParams().width, 0.02f * canvas.width);
        EditorJobsTest.tool(editor, "layout").performClick(); // the strip marks the layout shown, and a tap on it keeps the edge
        View shown = editor.findViewById(R.id.bgthumb_panel).findViewWithTag("grid_2_1");
        assertEquals(View.VISIBLE, shown.findViewById(R.id.gridselected).getVisibility());
        shown.performClick();
        waitForCanvas(editor);
        assertEquals(0.7f * canvas.width, cell(editor, 1).getLayoutParams().width, 0.02f * canvas.width);

        EditorJobsTest.screen.pause().stop().destroy(); // back to the main page: the next grid's handles still drag
        EditorActivity next = openEditor(2);
        cell(next, 2).performClick();
        next.getPhotoView().draw(screen);
        touch(next.getPhotoView(), MotionEvent.ACTION_DOWN, canvas.leftMargin + 0.49f * canvas.width, y);
        touch(next.getPhotoView(), MotionEvent.ACTION_MOVE, canvas.leftMargin + 0.6f * canvas.width + 2, y);
        assertEquals(60f, next.getItems().get(1).template.minX, 0.01f);
        touch(next.getPhotoView(), MotionEvent.ACTION_UP, canvas.leftMargin + 0.6f * canvas.width + 2, y);

        waitForCanvas(next);
        EditorJobsTest.tool(next, "layout").performClick(); // another layout and back: the same handle's drag stays through a swap
        next.findViewById(R.id.bgthumb_panel).findViewWithTag("grid_2_2").performClick();
        waitForCanvas(next);
        EditorJobsTest.tool(next, "layout").performClick(); // the pick closed the panel
        next.findViewById(R.id.bgthumb_panel).findViewWithTag("grid_2_1").performClick();
        waitForCanvas(next);
        assertNull(next.findViewById(R.id.bgthumb_panel));
        cell(next, 2).performClick(); // the left edge's handle, used before the layout changed, drags it again
        next.getPhotoView().draw(screen);
        touch(next.getPhotoView(), MotionEvent.ACTION_DOWN, canvas.leftMargin + 0.49f * canvas.width, y);
        touch(next.getPhotoView(), MotionEvent.ACTION_MOVE, canvas.leftMargin + 0.6f * canvas.width + 2, y);
        touch(next.getPhotoView(), MotionEvent.ACTION_UP, canvas.leftMargin + 0.6f * canvas.width + 2, y);
        assertEquals(60f, next.getItems().get(1).template.minX, 0.01f);
        cell(next, 1).performClick(); // the swap keeps this drag too
        waitForCanvas(next);
        assertEquals(0.6f * canvas.width, cell(next, 1).getLayoutParams().width, 0.02f * canvas.width);
        BackgroundJobsTest.clickTool(next, "border"); // the spacing at its top, bound by the dragged 40% cell: it stays a photo
        ((SeekBar) next.findViewById(R.id.outer_seek_bar)).setProgress(100);
        ((SeekBar) next.findViewById(R.id.inner_seek_bar)).setProgress(100);
        shadowOf(Looper.getMainLooper()).idle();
        waitForCanvas(next);
        assertTrue("cell 2 " + cell(next, 2).getLayoutParams().width, cell(next, 2).getLayoutParams().width >= canvas.width / 20); // it was 8 px wide, bound by the undragged 50%
    }

    @Test
    public void inTheTwoByTwoLayoutDraggingAnEdgeMovesOnlyItsSegment() throws Exception {
        EditorActivity editor = openEditor(4); // the first layout for four: two by two
        cell(editor, 1).performClick(); // the top-left cell: the handle of its right edge shows
        PhotoView photos = editor.getPhotoView();
        ViewGroup.MarginLayoutParams canvas = (ViewGroup.MarginLayoutParams) editor.findViewById(R.id.editor_canvas).getLayoutParams();
        photos.draw(new Canvas(Bitmap.createBitmap(canvas.leftMargin + canvas.width, canvas.topMargin + canvas.height, Bitmap.Config.ARGB_8888)));
        float y = canvas.topMargin + 0.25f * canvas.height;
        touch(photos, MotionEvent.ACTION_DOWN, canvas.leftMargin + 0.51f * canvas.width, y);
        touch(photos, MotionEvent.ACTION_MOVE, canvas.leftMargin + 0.6f * canvas.width + 2, y);
        touch(photos, MotionEvent.ACTION_UP, canvas.leftMargin + 0.6f * canvas.width + 2, y);
        assertEquals(60f, editor.getItems().get(1).template.minX, 0.01f); // the top row's divider moved
        assertEquals(50f, editor.getItems().get(2).template.maxX, 0.01f); // the bottom row's stayed
        assertEquals(50f, editor.getItems().get(3).template.minX, 0.01f);
        assertEquals(cell(editor, 3).getLayoutParams().width, cell(editor, 4).getLayoutParams().width, 2);
    }

    @Test
    public void aPortraitShotFillsItsCellUpright() throws Exception {
        TestMediaStore.install();
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        TestMediaStore.addImage(dir, "p0.png", 100);
        File shot = TestMediaStore.addImage(dir, "shot.jpg", 200);
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "jpg", shot);
        ExifUtils.setExifOrientation(shot, 6); // a camera's portrait shot: landscape pixels, turned by the tag
        EditorActivity editor = EditorJobsTest.pickTwo();
        Bitmap photo = ((MaskedImageView) cell(editor, 1)).getBitmap();
        assertTrue(photo.getHeight() > photo.getWidth());
        Bitmap blurred = BlurHelper.blurFile(shot.getPath(), 1); // the blurred background
        assertTrue(blurred.getHeight() > blurred.getWidth());
        // the ratio tool's "original" takes the shot's upright aspect
        editor.openTool("ratio");
        ((ViewGroup) editor.findViewById(R.id.ratio_list)).findViewWithTag(2).performClick();
        waitForCanvas(editor);
        ViewGroup.LayoutParams canvas = editor.findViewById(R.id.editor_canvas).getLayoutParams();
        assertTrue(canvas.height > canvas.width);
        // and as a text's gallery background
        TextItem text = TextJobsTest.addText(editor, "Hi");
        editor.openImagePicker(true, 0);
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(shot)));
        assertTrue(text.bgBitmap.getHeight() > text.bgBitmap.getWidth());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the text box has its real size
    public void theRatioToolGivesTheCanvasThePickedAspect() throws Exception {
        EditorActivity editor = openEditor(2);
        editor.openTool("ratio");
        ViewGroup ratios = editor.findViewById(R.id.ratio_list);
        ratios.findViewWithTag(4).performClick(); // 4:5
        waitForCanvas(editor);

        ViewGroup.LayoutParams canvas = editor.findViewById(R.id.editor_canvas).getLayoutParams();
        assertEquals(4f / 5f, canvas.width / (float) canvas.height, 0.01f);
        View placed = editor.findViewById(R.id.editor_canvas); // centred: as much room on its left as on its right
        assertEquals(placed.getLeft(), ((View) placed.getParent()).getWidth() - placed.getRight(), 1);
        assertEquals(canvas.height, editor.getPhotoView().getHeight()); // the tall canvas shows whole
        assertEquals(4, ImageContainer.getInstance().getProportion());
        assertTrue(ratios.findViewWithTag(4).isSelected()); // the ratio picked is marked
        Bitmap saved = BitmapFactory.decodeFile(ShareInfo.fromIntent(com.bravonex.app.cloud.share.ResultPageJobsTest.save(editor)).getPath());
        assertEquals(4f / 5f, saved.getWidth() / (float) saved.getHeight(), 0.01f); // and so has the save
        // the cell spans a side of the new canvas (the layout is the last one picked for two)
        ViewGroup.LayoutParams cell = cell(editor, 1).getLayoutParams();
        assertEquals(1f, Math.max(cell.width / (float) canvas.width, cell.height / (float) canvas.height), 0.02f);
        cell(editor, 1).performClick(); // selected: the drag below is on the other cell
        MaskedImageView panned = (MaskedImageView) cell(editor, 2); // its photo panned to its edge: it covers the cell through 16:9 and 1:1
        panned.draw(new Canvas(Bitmap.createBitmap(panned.viewWidth, panned.viewHeight, Bitmap.Config.ARGB_8888)));
        float ex = (panned.getBitmap().getWidth() * panned.baseScale - panned.viewWidth) / 2, ey = (panned.getBitmap().getHeight() * panned.baseScale - panned.viewHeight) / 2;
        touch(panned, MotionEvent.ACTION_DOWN, 10, 10);
        touch(panned, MotionEvent.ACTION_MOVE, 10 + ex / 2, 10 + ey / 2);
        touch(panned, MotionEvent.ACTION_MOVE, 10 + ex, 10 + ey);
        touch(panned, MotionEvent.ACTION_UP, 10 + ex, 10 + ey);
        ImageParams pan = panned.getParams();
        assertEquals(ex + ey, pan.offsetX + pan.offsetY, 0.5f);
        TextItem text = TextJobsTest.addText(editor, "Hello"); // a text keeps its shape and its place near the bottom through 16:9 and back to 1:1
        editor.getPhotoView().clearSelectedStatus();
        text.translate(0, text.getBaseHeight() * 0.36f);
        float[] share = {text.getCenter()[0] / text.getBaseWidth(), text.getCenter()[1] / text.getBaseHeight()};
        editor.openTool("ratio");
        for (int ratio : new int[]{7, 3}) {
            ((ViewGroup) editor.findViewById(R.id.ratio_list)).findViewWithTag(ratio).performClick();
            waitForCanvas(editor);
            float[] m = new float[9];
            text.getMatrix().getValues(m);
            assertEquals(m[android.graphics.Matrix.MSCALE_X], m[android.graphics.Matrix.MSCALE_Y], 0.001f);
            text.updateMatrix();
            assertEquals("the text's centre keeps its share of the canvas", share[0], text.getCenter()[0] / text.getBaseWidth(), 0.02f);
            assertEquals(share[1], text.getCenter()[1] / text.getBaseHeight(), 0.02f);
            panned = (MaskedImageView) cell(editor, 2);
            assertEquals(pan, panned.getParams());
            panned.draw(new Canvas(Bitmap.createBitmap(panned.viewWidth, panned.viewHeight, Bitmap.Config.ARGB_8888)));
            assertTrue("the photo covers its cell: " + pan, Math.abs(pan.offsetX) <= (panned.getBitmap().getWidth() * panned.baseScale - panned.viewWidth) / 2 + 0.5f
                    && Math.abs(pan.offsetY) <= (panned.getBitmap().getHeight() * panned.baseScale - panned.viewHeight) / 2 + 0.5f);
        }
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the text box has its real size
    public void theScrapbookPlacesEachPhotoByItsLayoutEntryAndItMovesScalesAndTurns() throws Exception {
        EditorActivity editor = EditorJobsTest.openEditor(R.id.llScrapbook, 3);
        java.util.List<BaseItem> photos = editor.getPhotoView().getPicItems();
        assertEquals(3, photos.size());
        PicItem third = (PicItem) photos.get(2);
        assertNotNull(third.getBitmap());
        int width = third.getBaseWidth();
        int height = third.getBaseHeight();
        third.updateMatrix();
        // the three-photo layout puts the third photo's centre at (50%, 75%), tilted by -6 degrees
        assertEquals(width * 0.5f, third.getCenter()[0], 1f);
        assertEquals(height * 0.75f, third.getCenter()[1], 1f);
        assertEquals(-6f, third.getRotation(), 0.01f);

        float size = third.getWidth();
        third.translate(10f, 20f);
        third.scaleBy(2f);
        third.rotate(30f);
        third.updateMatrix();
        assertEquals(width * 0.5f + 10f, third.getCenter()[0], 1f);
        assertEquals(height * 0.75f + 20f, third.getCenter()[1], 1f);
        assertEquals(2 * size, third.getWidth(), 0.01f);
        assertEquals(24f, third.getRotation(), 0.01f);

        third.updateMatrix();
        float photoX = third.getCenter()[0] / width;
        float photoY = third.getCenter()[1] / height;
        TextItem text = TextJobsTest.addText(editor, "Hello");
        text.translate(0, height * 0.3f); // near the bottom
        float textX = text.getCenter()[0] / width;
        float textY = text.getCenter()[1] / height;
        ViewGroup layers = (ViewGroup) editor.getPhotoView().getParent();
        DoodleView doodle = (DoodleView) layers.getChildAt(layers.indexOfChild(editor.getPhotoView()) + 1);
        Doodle stroke = new Doodle();
        stroke.addPoint(new android.graphics.PointF(doodle.getViewWidth() * 0.9f, doodle.getViewHeight() * 0.8f));
        doodle.getDoodleList().add(stroke);
        editor.onBackPressed(); // the text menu closes
        editor.openTool("ratio");
        ((ViewGroup) editor.findViewById(R.id.ratio_list)).findViewWithTag(4).performClick(); // 4:5
        waitForCanvas(editor);
        assertEquals(0.9f, stroke.getPoints().get(0).x / doodle.getViewWidth(), 0.01f); // the stroke too
        assertEquals(0.8f, stroke.getPoints().get(0).y / doodle.getViewHeight(), 0.01f);
        assertEquals(0.8f, ImageContainer.getInstance().getScale(), 0.01f);
        third.updateMatrix(); // the photo and the text keep their places on the new canvas
        assertEquals(photoX, third.getCenter()[0] / third.getBaseWidth(), 0.05f);
        assertEquals(photoY, third.getCenter()[1] / third.getBaseHeight(), 0.05f);
        text.updateMatrix();
        assertEquals(textX, text.getCenter()[0] / text.getBaseWidth(), 0.02f);
        assertEquals(textY, text.getCenter()[1] / text.getBaseHeight(), 0.02f);
        assertEquals(0.8f, EditorConfig.previewWidth / (float) EditorConfig.previewHeight, 0.01f);
        third.scaleBy(1.5f); // zoomed on the narrower canvas, then a border slider moved: the zoom stays
        float zoomed = third.getWidth();
        editor.openTool("border");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((android.widget.SeekBar) editor.findViewById(R.id.outer_seek_bar)).setProgress(30);
        waitForCanvas(editor);
        assertEquals(zoomed, third.getWidth(), 0.01f);
        assertNotNull(third.getBitmap()); // the refit for the border keeps the photos drawn
        editor.openTool("ratio");
        for (int ratio : new int[]{5, 3}) { // 9:16 narrows the canvas, then 1:1
            ((ViewGroup) editor.findViewById(R.id.ratio_list)).findViewWithTag(ratio).performClick();
            waitForCanvas(editor);
            third.updateMatrix();
            assertEquals(photoX, third.getCenter()[0] / third.getBaseWidth(), 0.05f);
            text.updateMatrix();
            assertEquals(textX, text.getCenter()[0] / text.getBaseWidth(), 0.02f);
            assertEquals(textY, text.getCenter()[1] / text.getBaseHeight(), 0.02f);
        }

        BackgroundJobsTest.clickTool(editor, "background"); // a swatch for the scrapbook's background, the list loaded
        RecyclerView backgrounds = editor.findViewById(R.id.cb_right_panel_1);
        StandIn.await(() -> backgrounds.getAdapter() != null && backgrounds.getAdapter().getItemCount() == 7);
        BackgroundJobsTest.clickItem(editor, 2); // the colours
        editor.findViewById(10013).performClick();
        // the save has the aspect of the canvas shown
        Bitmap saved = BitmapFactory.decodeFile(ShareInfo.fromIntent(com.bravonex.app.cloud.share.ResultPageJobsTest.save(editor)).getPath());
        assertEquals(Integer.toHexString(saved.getPixel(0, 0)), com.bravonex.baselib.common.BgColorRegistry.COLORS[13], saved.getPixel(0, 0)); // round the photos
        assertEquals(EditorConfig.previewWidth / (float) EditorConfig.previewHeight, saved.getWidth() / (float) saved.getHeight(), 0.01f);
        third.updateMatrix(); // and the third photo's blue where it was placed
        int placed = saved.getPixel((int) (third.getCenter()[0] / third.getBaseWidth() * saved.getWidth()), (int) (third.getCenter()[1] / third.getBaseHeight() * saved.getHeight()));
        assertTrue(Integer.toHexString(placed), android.graphics.Color.red(placed) < 64 && android.graphics.Color.blue(placed) > 192);

        editor.onBackPressed(); // the colour strip closes; the background list stays until the sticker tool replaces it
        org.robolectric.android.controller.ActivityController<EditorActivity> first = EditorJobsTest.screen;
        editor.openTool("sticker");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        StickerJobsTest.page(editor.findViewById(R.id.sticker_view_page)).getChildAt(0).findViewById(R.id.sticker_image_view_layout).performClick();
        PhotoView view = editor.getPhotoView(); // the new sticker is selected, its flip button drawn
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(frame));
        int dp32 = com.bravonex.app.common.util.DisplayUtils.dpToPx(editor, 32f);
        float[] flip = ((StickerItem) view.getDeconItems().get(0)).getFlipButtonPoint(dp32, dp32);
        float spotX = flip[0] + dp32 * 0.75f, spotY = flip[1] + dp32 * 0.25f; // on the flip button, off the sticker's corner
        third.scaleBy(6f);
        third.updateMatrix();
        third.translate(spotX + dp32 - third.getCenter()[0], spotY - dp32 - third.getCenter()[1]); // a photo under that spot
        third.updateMatrix();
        float[] photoAt = third.getCenter().clone();
        touch(view, MotionEvent.ACTION_DOWN, photoAt[0], photoAt[1]); // the photo tapped takes the selection
        touch(view, MotionEvent.ACTION_UP, photoAt[0], photoAt[1]);
        assertTrue(view.getSelectedItem() == third);
        view.draw(new Canvas(frame));
        touch(view, MotionEvent.ACTION_DOWN, spotX, spotY); // and dragged from where the flip button was: it follows the finger
        touch(view, MotionEvent.ACTION_MOVE, spotX + 6, spotY + 4);
        Thread.sleep(350);
        touch(view, MotionEvent.ACTION_UP, spotX + 6, spotY + 4);
        third.updateMatrix();
        assertEquals(photoAt[0] + 6, third.getCenter()[0], 1f);
        assertEquals(photoAt[1] + 4, third.getCenter()[1], 1f);
        editor.openTool("border"); // a border slider moved with a sticker on: the sticker stays drawn
        ((android.widget.SeekBar) editor.findViewById(R.id.outer_seek_bar)).setProgress(10);
        waitForCanvas(editor);
        assertNotNull(((StickerItem) editor.getPhotoView().getDeconItems().get(0)).bitmap);
        editor.openTool("add"); // one more photo: the scrapbook keeps its 1:1 canvas
        editor.findViewById(R.id.add_photo_to_grid).performClick();
        EditorActivity again = EditorJobsTest.edit(EditorJobsTest.pick(org.robolectric.Robolectric.buildActivity(PhotoSelectorActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup().get(), 1));
        first.pause().stop().destroy(); // as on a device, the finished editor goes after the new one starts
        assertNotNull(((StickerItem) again.getPhotoView().getDeconItems().get(0)).bitmap); // the sticker stays drawn
        assertEquals(4, again.getPhotoView().getPicItems().size());
        assertEquals(3, ImageContainer.getInstance().getProportion());
        assertEquals(1f, EditorConfig.previewWidth / (float) EditorConfig.previewHeight, 0.01f);
        PhotoView four = again.getPhotoView();
        for (int i = 0; i < 3; i++) { // three photos deleted by their ✕ and Yes: the last one keeps no ✕
            androidx.appcompat.app.AlertDialog ask = four.createItemDeletionDialog(four.getPicItems().get(0));
            ask.show();
            ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle(); // the Yes runs
            waitForCanvas(again);
        }
        PicItem last = (PicItem) four.getPicItems().get(0);
        last.updateMatrix();
        float[] lastAt = last.getCenter().clone();
        touch(four, MotionEvent.ACTION_DOWN, lastAt[0], lastAt[1]);
        touch(four, MotionEvent.ACTION_UP, lastAt[0], lastAt[1]);
        assertTrue(four.getSelectedItem() == last);
        four.draw(new Canvas(Bitmap.createBitmap(four.getWidth(), four.getHeight(), Bitmap.Config.ARGB_8888)));
        float[] delete = last.getDeleteButtonPoint(dp32, dp32);
        touch(four, MotionEvent.ACTION_DOWN, delete[0] + dp32 / 2f, delete[1] + dp32 / 2f);
        touch(four, MotionEvent.ACTION_UP, delete[0] + dp32 / 2f, delete[1] + dp32 / 2f);
        assertFalse("no ✕ asks to delete the last photo", org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());

        VideoGridJobTest.addClip("c.mp4", 2, true, 1000); // then a clip: the scrapbook becomes a video grid
        Media.hostAmfService();
        org.robolectric.android.controller.ActivityController<EditorActivity> second = EditorJobsTest.screen;
        again.openTool("add");
        again.findViewById(R.id.add_photo_to_grid).performClick();
        EditorActivity video = EditorJobsTest.edit(EditorJobsTest.pick(org.robolectric.Robolectric.buildActivity(PhotoSelectorActivity.class,
                shadowOf(again).getNextStartedActivity()).setup().get(), 1));
        second.pause().stop().destroy();
        assertTrue(ImageContainer.getInstance().isVideoGridMode());
        assertEquals(0, video.getPhotoView().getPicItems().size()); // the scrapbook's photos are the grid's cells, not items over them
        assertEquals(1, video.getPhotoView().getDeconItems().size()); // the sticker stays
    }

    /** From the app's start: the grid card, the picker with four photos picked; its strip lists the cloud layouts too. */
    static PhotoSelectorWithLayoutActivity pickFourWithCloudLayouts() throws Exception {
        return pickWithCloudLayouts(4);
    }

    /** The same with count photos picked. */
    static PhotoSelectorWithLayoutActivity pickWithCloudLayouts(int count) throws Exception {
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.ANDROID_ID, "android-1"); // a device has one
        TestMediaStore.install();
        for (int i = 0; i < 4; i++) {
            TestMediaStore.addImage(new File(Environment.getExternalStorageDirectory(), "DCIM"), "p" + i + ".png", 100 * (i + 1));
        }
        // the layouts' holder is one object per process: its start on the main looper (which makes it an active owner of
        // the cloud list's observer) ran at the app's start in an earlier test, whose looper Robolectric dropped
        ((LifecycleRegistry) LayoutResourcesViewModel.instance.getLifecycle()).setCurrentState(Lifecycle.State.RESUMED);
        PhotoSelectorWithLayoutActivity picker = EditorJobsTest.openPicker(R.id.cvGrid, PhotoSelectorWithLayoutActivity.class);
        StandIn.await(() -> LayoutResourcesViewModel.instance.getLayoutsLiveData().getValue() != null); // GET /v1/layout
        return EditorJobsTest.pick(picker, count);
    }

    /**
     * From the app's start: the picker with three photos picked, its strip built from the cloud layouts this picker asks
     * for (not an earlier test's), none of them downloaded yet.
     */
    static PhotoSelectorWithLayoutActivity pickThreeWithFreshCloudLayouts() throws Exception {
        LayoutResourcesViewModel.instance.getLayoutsLiveData().setValue(null);
        LayoutResourceManager.getInstance().clearInstance();
        PhotoSelectorWithLayoutActivity picker = pickWithCloudLayouts(3);
        awaitStrip(picker.findViewById(R.id.picker_layout_strip));
        return picker;
    }

    /** Waits until the strip's cells for the photos now picked are built. */
    static void awaitStrip(RecyclerView strip) {
        Object adapter = strip.getAdapter();
        StandIn.await(() -> ReflectionHelpers.<io.reactivex.disposables.Disposable>getField(adapter, "loadTask").isDisposed());
    }

    /** From the app's start: four photos on the free custom-shape grid of the picker's strip, its editor loaded. */
    static EditorActivity openCustomShapeEditor() throws Exception {
        PhotoSelectorWithLayoutActivity picker = pickFourWithCloudLayouts();
        downloadedCell(picker, 1).performClick(); // the free custom-shape grid
        EditorActivity editor = org.robolectric.Robolectric.buildActivity(EditorActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
        waitForCanvas(editor);
        return editor;
    }

    /**
     * The strip's cell at position, a promoted custom grid: it takes clicks (with a listener of its own, not a
     * plain layout's) once downloaded and unpacked.
     */
    static View downloadedCell(PhotoSelectorWithLayoutActivity picker, int position) {
        RecyclerView strip = picker.findViewById(R.id.picker_layout_strip);
        StandIn.await(() -> {
            strip.measure(1080, 400);
            strip.layout(0, 0, 1080, 400);
            View.OnClickListener plain = clickListener(strip, 0);
            View.OnClickListener custom = clickListener(strip, position);
            return plain != null && custom != null && custom.getClass() != plain.getClass();
        });
        return strip.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.preview_item);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the masks drawn as on a device: a cell takes a touch where its mask shows
    public void aCustomShapeGridDownloadedInThePickersStripShowsEachPhotoThroughItsMaskWhereTheLayoutPlacesIt() throws Exception {
        PhotoSelectorWithLayoutActivity swiped = pickThreeWithFreshCloudLayouts();
        RecyclerView strip = swiped.findViewById(R.id.picker_layout_strip);
        strip.setItemViewCacheSize(0); // a cell's view scrolled off is reused at once, as in a longer strip
        strip.scrollBy(2000, 0); // swiped to its end
        EditorJobsTest.pick(swiped, 1); // a fourth, so cell 1 is not shown as it becomes the free custom-shape grid
        awaitStrip(strip); // the four's strip
        int wide = View.MeasureSpec.makeMeasureSpec(strip.getWidth(), View.MeasureSpec.EXACTLY), high = View.MeasureSpec.makeMeasureSpec(strip.getHeight(), View.MeasureSpec.EXACTLY);
        strip.measure(wide, high);
        strip.layout(strip.getLeft(), strip.getTop(), strip.getRight(), strip.getBottom());
        strip.scrollBy(2000, 0); // its end: cells 4 to 6, drawn, so showing them again draws nothing anew
        StandIn.await(() -> ReflectionHelpers.<java.util.Map<Integer, ?>>getField(strip.getAdapter(), "previewBitmaps").keySet().containsAll(java.util.Arrays.asList(4, 5, 6)));
        shadowOf(Looper.getMainLooper()).idle();
        strip.measure(wide, high);
        strip.layout(strip.getLeft(), strip.getTop(), strip.getRight(), strip.getBottom());
        strip.scrollBy(-2000, 0); // back to its start: the free custom-shape grid's download starts
        strip.scrollBy(2000, 0); // and to its end again before it ends: cell 1's view now shows cell 5
        StandIn.await(() -> LayoutResourceManager.getInstance().hasLayoutWithId(301) // listed on the download's thread, before its end is posted
                && !ReflectionHelpers.<java.util.Map<Integer, ?>>callInstanceMethod(CustomGridDownloader.INSTANCE, "getTaskMap").containsKey(301)); // dropped on the main thread once onPreviewReady ran
        shadowOf(Looper.getMainLooper()).idle();
        EditorConfig.editMode = 0;
        strip.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.preview_item).performClick(); // a plain layout
        assertNotNull(shadowOf(swiped).getNextStartedActivity());
        assertEquals("the plain layout the cell shows, not the custom grid downloaded meanwhile", 0, EditorConfig.editMode);

        PhotoSelectorWithLayoutActivity picker = pickFourWithCloudLayouts();
        downloadedCell(picker, 2); // cells 1-2 are the custom-shape grids
        picker = (PhotoSelectorWithLayoutActivity) EditorJobsTest.pickerScreen.recreate().get(); // the screen turned
        downloadedCell(picker, 2); // the rebuilt strip keeps them
        downloadedCell(picker, 1).performClick(); // the free one
        assertTrue("listed as downloaded", LayoutResourceManager.getInstance().hasLayoutWithId(301)); // not fetched again
        EditorActivity editor = org.robolectric.Robolectric.buildActivity(EditorActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
        waitForCanvas(editor);
        assertEquals(20, EditorConfig.editMode);
        java.util.List<BaseItem> items = editor.getPhotoView().getCustomGridItems();
        assertEquals(4, items.size());
        for (BaseItem item : items) {
            CustomGridItem cell = (CustomGridItem) item;
            assertTrue(cell.getLabel(), new File(cell.getLabel()).isFile()); // the unpacked mask
            assertTrue(cell.getItemWidth() > 0); // sized to its mask once the photo is set
            cell.updateMatrix();
            int index = cell.getMaskIndex();
            assertEquals((index % 2 == 0 ? 0.25f : 0.75f) * cell.getBaseWidth(), cell.getCenter()[0], 1f);
            assertEquals((index < 2 ? 0.25f : 0.75f) * cell.getBaseHeight(), cell.getCenter()[1], 1f);
            // a wide mask spans the canvas width times the layout's scale
            assertEquals(0.4f * cell.getBaseWidth(), cell.getDstPoints()[4] - cell.getDstPoints()[0], 1f);
        }

        PhotoView canvas = editor.getPhotoView();
        float[] centre = items.get(0).getCenter();
        float[] other = items.get(1).getCenter();
        StickerJobsTest.touch(canvas, MotionEvent.ACTION_DOWN, other[0], other[1]); // one cell tapped, then another at once
        StickerJobsTest.touch(canvas, MotionEvent.ACTION_UP, other[0], other[1]);
        StickerJobsTest.touch(canvas, MotionEvent.ACTION_DOWN, centre[0], centre[1]);
        StickerJobsTest.touch(canvas, MotionEvent.ACTION_UP, centre[0], centre[1]);
        assertFalse("a tap on another cell is no double tap", canvas.isCustomGridLockMode());
        Thread.sleep(250); // the lock's 200 ms are on the wall clock
        for (int tap = 0; tap < 2; tap++) { // a double tap locks the cell for its photo alone
            StickerJobsTest.touch(canvas, MotionEvent.ACTION_DOWN, centre[0], centre[1]);
            StickerJobsTest.touch(canvas, MotionEvent.ACTION_UP, centre[0], centre[1]);
        }
        assertTrue(canvas.isCustomGridLockMode());
        CustomGridItem locked = (CustomGridItem) items.get(0);
        StickerJobsTest.touch(canvas, MotionEvent.ACTION_DOWN, centre[0], centre[1]);
        StickerJobsTest.touch(canvas, MotionEvent.ACTION_MOVE, centre[0] + 40, centre[1]);
        // the photo moves in the mask's pixels, shown at 0.4 of the canvas width: 40 px on the screen, as the finger
        assertEquals(40f, locked.getBoundsHelper().offsetX * 0.4f * locked.getBaseWidth() / locked.getItemWidth(), 1f);
        float offset = locked.getBoundsHelper().offsetX;
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = centre[0] + 40;
        at[1].x = centre[0] + 100; // a second finger, then the first lifts
        at[0].y = at[1].y = centre[1];
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, fingers, at, 0, 0, 1f, 1f, 0, 0, 0, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP, 2, fingers, at, 0, 0, 1f, 1f, 0, 0, 0, 0));
        StickerJobsTest.touch(canvas, MotionEvent.ACTION_MOVE, centre[0] + 110, centre[1]);
        assertEquals("the photo follows the finger that stays, no jump", 10f, (locked.getBoundsHelper().offsetX - offset) * 0.4f * locked.getBaseWidth() / locked.getItemWidth(), 1f);
        StickerJobsTest.touch(canvas, MotionEvent.ACTION_UP, centre[0] + 110, centre[1]);
        shadowOf(editor.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        editor.findViewById(R.id.editor_save).performClick(); // a save clears the selection, the lock stays
        StandIn.await(() -> !editor.isProcessing());
        assertNotNull(shadowOf(editor).getNextStartedActivityForResult()); // the result page, then Back
        assertTrue(canvas.isCustomGridLockMode());
        offset = locked.getBoundsHelper().offsetX;
        float offsetY = locked.getBoundsHelper().offsetY;
        StickerJobsTest.touch(canvas, MotionEvent.ACTION_DOWN, centre[0], centre[1]);
        StickerJobsTest.touch(canvas, MotionEvent.ACTION_MOVE, centre[0] + 10, centre[1]);
        StickerJobsTest.touch(canvas, MotionEvent.ACTION_UP, centre[0] + 10, centre[1]);
        assertEquals("the first drag after a save pans by the finger's move", 10f, (locked.getBoundsHelper().offsetX - offset) * 0.4f * locked.getBaseWidth() / locked.getItemWidth(), 1f);
        assertEquals(offsetY, locked.getBoundsHelper().offsetY, 0.01f);
        editor.onBackPressed(); // leaves the lock, not the editor
        assertFalse(canvas.isCustomGridLockMode());
        assertFalse(editor.isFinishing());
        CustomGridItem over = (CustomGridItem) items.get(1), under = (CustomGridItem) items.get(2); // the upper one's clear box corner dragged over the lower one's middle
        float[] from = over.getCenter().clone(), to = under.getCenter().clone(), p = over.getDstPoints();
        StickerJobsTest.touch(canvas, MotionEvent.ACTION_DOWN, from[0], from[1]);
        StickerJobsTest.touch(canvas, MotionEvent.ACTION_MOVE, to[0] - 0.4f * (p[4] - p[0]), to[1] + 0.4f * (p[13] - p[1]));
        Thread.sleep(350); // a drag, not a tap
        StickerJobsTest.touch(canvas, MotionEvent.ACTION_UP, to[0] - 0.4f * (p[4] - p[0]), to[1] + 0.4f * (p[13] - p[1]));
        over.updateMatrix(); // as the next frame draws it
        Thread.sleep(350); // and the tap is not a second one, that locks the cell
        StickerJobsTest.touch(canvas, MotionEvent.ACTION_DOWN, to[0], to[1]);
        StickerJobsTest.touch(canvas, MotionEvent.ACTION_UP, to[0], to[1]);
        assertTrue("the tap is the cell shown there", under.isSelected() && !over.isSelected());
        StickerJobsTest.touch(canvas, MotionEvent.ACTION_DOWN, centre[0], centre[1]); // the cell itself is dragged
        StickerJobsTest.touch(canvas, MotionEvent.ACTION_MOVE, centre[0] - 100, centre[1]);
        StickerJobsTest.touch(canvas, MotionEvent.ACTION_UP, centre[0] - 100, centre[1]);
        locked.updateMatrix();
        float dragged = locked.getCenter()[0] / locked.getBaseWidth();

        BackgroundJobsTest.clickTool(editor, "background"); // a gallery photo under the cells, then blurred
        BackgroundJobsTest.clickItem(editor, 1);
        android.content.Intent gallery = shadowOf(editor).getNextStartedActivityForResult().intent;
        File photo = TestMediaStore.addImage(new File(android.os.Environment.getExternalStorageDirectory(), "DCIM"), "bg.png", 300);
        shadowOf(editor).receiveResult(gallery, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(photo)));
        BackgroundJobsTest.clickTool(editor, "blur");
        java.util.function.BooleanSupplier blurred = () -> ReflectionHelpers.getField(BackgroundJobsTest.find(editor.findViewById(R.id.editor_canvas), BackgroundImageView.class), "blurBitmap") != null; // the canvas's background view, found again after a reload
        StandIn.await(blurred);
        String layout = ImageContainer.getInstance().getLayoutPackageIndex();
        float pan = locked.getBoundsHelper().offsetX / locked.getItemWidth(); // the lock-mode pan, a share of the mask
        int maskWidth = locked.getItemWidth();
        editor.openTool("ratio");
        ((ViewGroup) editor.findViewById(R.id.ratio_list)).findViewWithTag(4).performClick(); // 4:5
        waitForCanvas(editor);
        assertTrue(maskWidth != locked.getItemWidth()); // the mask is redrawn at the new size
        assertEquals("the photo keeps its pan inside the resized mask", pan, locked.getBoundsHelper().offsetX / locked.getItemWidth(), 0.01f);
        StandIn.await(blurred); // the new canvas keeps the blur
        assertEquals("a reload keeps the custom layout", layout, ImageContainer.getInstance().getLayoutPackageIndex());
        assertEquals("a reload keeps the blur over the gallery photo", 2, ImageContainer.getInstance().getBgType());
        locked.updateMatrix();
        assertEquals("the dragged cell keeps its place", dragged, locked.getCenter()[0] / locked.getBaseWidth(), 0.01f);

        editor.openTool("ratio"); // its panel closed, then a cell locked
        items.get(3).updateMatrix();
        float[] fourth = items.get(3).getCenter().clone();
        for (int tap = 0; tap < 2; tap++) {
            StickerJobsTest.touch(canvas, MotionEvent.ACTION_DOWN, fourth[0], fourth[1]);
            StickerJobsTest.touch(canvas, MotionEvent.ACTION_UP, fourth[0], fourth[1]);
        }
        assertTrue(canvas.isCustomGridLockMode());
        StickerJobsTest.page(StickerJobsTest.openPanel(editor)).getChildAt(0).findViewById(R.id.sticker_image_view_layout).performClick();
        StickerItem sticker = (StickerItem) editor.getPhotoView().getDeconItems().get(0);
        assertFalse("a sticker added ends the lock, or the locked cell takes its drags", canvas.isCustomGridLockMode());
        editor.openTool("border"); // a border slider moved with a sticker on: the sticker stays drawn
        ((android.widget.SeekBar) editor.findViewById(R.id.outer_seek_bar)).setProgress(30);
        waitForCanvas(editor);
        assertTrue("a border step keeps the sticker's bitmap", sticker.bitmap != null && !sticker.bitmap.isRecycled());
        sticker.translate(-sticker.getTranslateX(), 0); // the random side shift taken back, clear of the last cell
        items.get(3).updateMatrix();
        float[] last = items.get(3).getCenter().clone();
        for (int tap = 0; tap < 3; tap++) { // the last cell locked, the first tap closing the Border panel
            StickerJobsTest.touch(canvas, MotionEvent.ACTION_DOWN, last[0], last[1]);
            StickerJobsTest.touch(canvas, MotionEvent.ACTION_UP, last[0], last[1]);
        }
        assertTrue(canvas.isCustomGridLockMode());
        sticker.updateMatrix();
        float stickerY = sticker.getCenter()[1] / sticker.getBaseHeight(); // its share of the custom grid's canvas
        EditorJobsTest.tool(editor, "layout").performClick(); // a built-in layout leaves the custom grid
        editor.findViewById(R.id.bgthumb_panel).findViewWithTag("grid_4_2").performClick();
        waitForCanvas(editor);
        sticker.updateMatrix();
        assertEquals("the sticker keeps its place on the grid's canvas", stickerY,
                sticker.getCenter()[1] / editor.findViewById(R.id.editor_canvas).getLayoutParams().height, 0.005f);
        assertFalse("the lock ends with its cell", canvas.isCustomGridLockMode());
        assertTrue("the items layer is back over the canvas", editor.getPhotoView().isAttachedToWindow());
        assertTrue("the sticker keeps its bitmap", sticker.bitmap != null && !sticker.bitmap.isRecycled());
    }

    @Test
    public void aCustomShapeGridWhosePhotoWentNamesThatPhoto() throws Exception {
        EditorActivity editor = openCustomShapeEditor();
        String gone = ImageContainer.getInstance().getImages()[0].name;
        assertTrue(new File(gone).delete()); // deleted outside the app
        editor.openTool("ratio");
        ((ViewGroup) editor.findViewById(R.id.ratio_list)).findViewWithTag(4).performClick();
        waitForCanvas(editor);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(gone, ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the save drawn as on a device
    public void aCustomShapeGridCutToOnePhotoThenGivenALayoutFillsTheCanvasWithIt() throws Exception {
        EditorActivity editor = openCustomShapeEditor();
        PhotoView canvas = editor.getPhotoView();
        for (int i = 0; i < 3; i++) { // three cells deleted by their ✕ and Yes
            androidx.appcompat.app.AlertDialog ask = canvas.createItemDeletionDialog(canvas.getCustomGridItems().get(0));
            ask.show();
            ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            waitForCanvas(editor);
        }
        EditorJobsTest.tool(editor, "layout").performClick();
        editor.findViewById(R.id.bgthumb_panel).findViewWithTag("grid_1_1").performClick();
        waitForCanvas(editor);
        Bitmap saved = BitmapFactory.decodeFile(ShareInfo.fromIntent(com.bravonex.app.cloud.share.ResultPageJobsTest.save(editor)).getPath());
        for (int[] at : new int[][] {{1, 1}, {9, 1}, {1, 9}, {9, 9}}) { // the photo (blue) out to the corners, no scrapbook's white around it
            int pixel = saved.getPixel(saved.getWidth() * at[0] / 10, saved.getHeight() * at[1] / 10);
            assertTrue(Integer.toHexString(pixel), android.graphics.Color.blue(pixel) > 200 && android.graphics.Color.red(pixel) < 50);
        }
    }

    private static View.OnClickListener clickListener(RecyclerView strip, int position) {
        RecyclerView.ViewHolder holder = strip.findViewHolderForAdapterPosition(position);
        return holder == null ? null : shadowOf((View) holder.itemView.findViewById(R.id.preview_item)).getOnClickListener();
    }

    @Test
    public void aCustomShapeGridWhoseCellIsBoundAgainDuringItsDownloadIsStillUnpacked() throws Exception {
        PhotoSelectorWithLayoutActivity picker = pickThreeWithFreshCloudLayouts();
        RecyclerView strip = picker.findViewById(R.id.picker_layout_strip);
        byte[] zip = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(AppServer.url() + "/layouts/pack/ovals4.zip").build()).execute().body().bytes();
        try (java.net.ServerSocket server = new java.net.ServerSocket(0)) { // answers when the test says
            server.setSoTimeout(10000);
            java.util.Map<Integer, java.util.List<Object>> promoted = ReflectionHelpers.getField(strip.getAdapter(), "layoutsByCount");
            ReflectionHelpers.setField(promoted.get(4).get(0), "path", "http://127.0.0.1:" + server.getLocalPort() + "/ovals4.zip");
            EditorJobsTest.pick(picker, 1); // a fourth: cell 1 becomes the free custom-shape grid
            awaitStrip(strip);
            strip.measure(1080, 400);
            strip.layout(0, 0, 1080, 400); // cell 1 bound: its download asks
            java.net.Socket first = server.accept(), second;
            first.getInputStream().read(new byte[4096]);
            first.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: " + zip.length + "\r\n\r\n").getBytes());
            first.getOutputStream().write(zip); // the archive comes in whole
            Thread.sleep(500); // and is written; the download's end waits for the main thread
            strip.getAdapter().notifyItemChanged(1); // cell 1 bound again (swiped away and back) before that
            strip.measure(1080, 400);
            strip.layout(0, 0, 1080, 400);
            second = server.accept();
            second.getInputStream().read(new byte[4096]);
            second.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 5000\r\n\r\nPK".getBytes()); // its answer has begun
            StandIn.await(() -> LayoutResourceManager.getInstance().hasLayoutWithId(301)); // the first download is unpacked
            first.close();
            second.close();
        }
        downloadedCell(picker, 1); // and its cell takes a tap
    }

    @Test
    public void aPaidCustomShapeGridStaysLockedForAnUnpaidUser() throws Exception {
        PhotoSelectorWithLayoutActivity picker = pickThreeWithFreshCloudLayouts();
        RecyclerView strip = picker.findViewById(R.id.picker_layout_strip);
        StandIn.await(() -> {
            strip.measure(1080, 400);
            strip.layout(0, 0, 1080, 400);
            return clickListener(strip, 1) != null; // a plain layout for three
        });
        java.util.Map<Integer, java.util.List<Object>> promoted = ReflectionHelpers.getField(strip.getAdapter(), "layoutsByCount");
        ReflectionHelpers.setField(promoted.get(4).get(0), "path", AppServer.url() + "/layouts/pack/none.zip"); // the free one's download fails
        EditorJobsTest.pick(picker, 1); // a fourth pick (the newest again): cell 1 becomes the free custom-shape grid
        awaitStrip(strip); // the four's strip
        strip.measure(1080, 400);
        strip.layout(0, 0, 1080, 400);
        StandIn.request("/layouts/pack/none.zip"); // its download is asked for and fails
        shadowOf(Looper.getMainLooper()).idle();
        strip.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.preview_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("a custom grid not unpacked opens nothing, not the three's layout", shadowOf(picker).getNextStartedActivity());
        ReflectionHelpers.setField(promoted.get(4).get(0), "path", AppServer.url() + "/files/net/hello.txt"); // a 200 that is not a zip
        int asked = AppServer.requests("/files/net/hello.txt").size();
        strip.getAdapter().notifyItemChanged(1); // cell 1 bound again: downloaded, it will not unpack
        strip.measure(1080, 400);
        strip.layout(0, 0, 1080, 400);
        StandIn.await(() -> { // this bind's download, not an earlier test's request for the file
            try {
                return AppServer.requests("/files/net/hello.txt").size() > asked;
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        long until = System.currentTimeMillis() + 3000;
        StandIn.await(() -> System.currentTimeMillis() > until); // the strip's rebinds run meanwhile
        assertTrue("downloaded once, not again on each rebind", AppServer.requests("/files/net/hello.txt").size() - asked <= 2);

        downloadedCell(picker, 2).performClick(); // the paid one
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(picker).getNextStartedActivity());
        assertNotNull(picker.getSupportFragmentManager().findFragmentByTag("GoToPGPlay")); // the unlock prompt
    }

    @Test
    public void aSecondLoadOfTheScrapbookKeepsOneHolderPerPhoto() throws Exception {
        EditorActivity editor = EditorJobsTest.openEditor(R.id.llScrapbook, 3);
        FreeLayoutLoader loader = ReflectionHelpers.getField(editor, "loader");
        loader.load(); // the same loader laid out again
        java.util.List<FreeBitmapItem> holders = ReflectionHelpers.getField(loader, "bitmapHolders");
        assertEquals(3, holders.size()); // a second set was appended
        StandIn.await(() -> holders.get(2).bitmap != null); // its worker is done
    }

    @Test
    public void deletingADownloadedLayoutUnlistsItAndRemovesOnlyItsOwnFolder() {
        LayoutResourceManager manager = LayoutResourceManager.getInstance();
        com.bravonex.app.release.model.MaterialLayoutInfo a = new com.bravonex.app.release.model.MaterialLayoutInfo(
                new com.bravonex.app.cloud.layouts.CloudLayoutsPackage(901, 2, 1, 0, "", "", 0, false).toRepoLayoutInfo());
        com.bravonex.app.release.model.MaterialLayoutInfo b = new com.bravonex.app.release.model.MaterialLayoutInfo(
                new com.bravonex.app.cloud.layouts.CloudLayoutsPackage(902, 2, 1, 0, "", "", 0, false).toRepoLayoutInfo());
        new File(manager.getInfoDirPath(a)).mkdirs(); // the layouts' unpacked folders
        new File(manager.getInfoDirPath(b)).mkdirs();
        assertTrue(manager.addLocalResource(a));
        assertTrue(manager.addLocalResource(b));
        assertTrue(com.bravonex.app.resources.ResourceUtils.deleteResource(a));
        assertFalse(manager.isInstalled(a)); // nothing was removed
        StandIn.await(() -> !new File(manager.getInfoDirPath(a)).exists()); // files go on an io thread
        assertTrue("the other layout's files stay", new File(manager.getInfoDirPath(b)).isDirectory());
        assertTrue(manager.isInstalled(b));
        manager.removeAndDelete(b);
    }
}
