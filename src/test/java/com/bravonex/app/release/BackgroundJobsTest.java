package com.bravonex.app.release;

import com.bravonex.app.cloud.share.ResultPageJobsTest;
import com.bravonex.app.cloud.share.newshare.ShareInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.bravonex.app.release.StickerJobsTest.touch;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bravonex.app.R;
import com.bravonex.app.release.bgcolor.BgColorHelper;
import com.bravonex.app.resources.background.BackgroundResourceManager;
import com.bravonex.app.store.ui.DetailPreviewDlgFragment;
import com.bravonex.baselib.common.BgColorRegistry;
import com.bravonex.testing.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * The background tool of the editor: a colour swatch, a colour of the full picker, a built-in
 * pattern, a downloaded pack's image, a gallery photo, a blur of the photo; the canvas shows it and the save has it.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /** From the app's start to the editor with two photos, then the background tool of its menu. */
    static EditorActivity openBackgroundTool() throws Exception {
        EditorActivity editor = EditorJobsTest.openEditor();
        clickTool(editor, "background");
        StandIn.await(() -> list(editor).getAdapter() != null && list(editor).getAdapter().getItemCount() == 7);
        return editor;
    }

    static void clickTool(EditorActivity editor, String tool) {
        editor.findViewById(R.id.editor_menu).findViewWithTag(tool).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** none, gallery, colours, then the packs: 3 bg_stripes (paid), 4 and 5 the built-in patterns, 6 bg_dots (free). */
    static RecyclerView list(EditorActivity editor) {
        RecyclerView list = editor.findViewById(R.id.cb_right_panel_1);
        list.measure(0, 0);
        list.layout(0, 0, 2000, 200);
        return list;
    }

    static void clickItem(EditorActivity editor, int position) {
        list(editor).findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The colour page's full picker, its square touched at the top right corner: the hue (red at first) at full saturation and value. */
    static void touchFullPickersCorner(EditorActivity editor) {
        editor.findViewById(R.id.bg_color_full).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View square = editor.findViewById(R.id.satValPicker);
        touch(square, MotionEvent.ACTION_DOWN, square.getWidth(), 0);
        touch(square, MotionEvent.ACTION_UP, square.getWidth(), 0);
    }

    /** What the canvas's background draws. */
    static String canvasDrawing(EditorActivity editor) {
        BackgroundImageView view = find(editor.findViewById(R.id.editor_canvas), BackgroundImageView.class);
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return shadowOf(bitmap).getDescription();
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Saves the collage and returns the written file. */
    private static File save(EditorActivity editor) {
        shadowOf(editor.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        editor.findViewById(R.id.editor_save).performClick();
        StandIn.await(() -> !editor.isProcessing());
        File saved = new File(ShareInfo.fromIntent(shadowOf(editor).getNextStartedActivity()).getPath());
        assertTrue(saved.length() > 0);
        return saved;
    }

    @Test
    public void aSwatchAndAColourOfTheFullPickerColourTheCanvasAndTheSavedCollage() throws Exception {
        EditorActivity editor = EditorJobsTest.openEditor();
        // no border, the right cell selected: the swatch puts the default spacing back, the cells rebuilt
        clickTool(editor, "border");
        ((SeekBar) editor.findViewById(R.id.outer_seek_bar)).setProgress(0);
        ((SeekBar) editor.findViewById(R.id.inner_seek_bar)).setProgress(0);
        editor.findViewById(2).performClick();
        clickTool(editor, "background");
        StandIn.await(() -> list(editor).getAdapter() != null && list(editor).getAdapter().getItemCount() == 7);
        clickItem(editor, 2); // the colours
        int swatch = BgColorRegistry.COLORS[2];
        editor.findViewById(10002).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(swatch, ImageContainer.getInstance().getBgColor());
        assertTrue(((MaskedImageView) editor.findViewById(2)).selected); // the rebuilt cell keeps its outline
        assertTrue(canvasDrawing(editor).contains("draw color " + swatch));

        touchFullPickersCorner(editor);
        StandIn.await(() -> ImageContainer.getInstance().getBgColor() == Color.RED);
        assertTrue(canvasDrawing(editor).contains("draw color " + Color.RED));
        assertEquals(Color.RED, (int) BgColorHelper.INSTANCE.loadSelectedColors().getColorList().get(0));

        Bitmap saved = BitmapFactory.decodeFile(save(editor).getPath());
        int pixel = saved.getPixel(0, 0);
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);

        // the picker opened again starts on red, its field showing the six RGB digits
        editor.findViewById(R.id.bg_color_swatches).performClick();
        editor.findViewById(R.id.bg_color_full).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("FF0000", ((EditText) editor.findViewById(R.id.colorHex)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the save draws as on a device
    public void aBuiltInPatternTilesTheCanvas() throws Exception {
        EditorActivity editor = openBackgroundTool();
        EditorJobsTest.screen.pause().resume(); // back from the gallery or the store: the list's spacing stays as it was
        StandIn.await(() -> list(editor).getAdapter().getItemCount() == 7);
        assertEquals(1, list(editor).getItemDecorationCount());
        clickItem(editor, 5); // the first pattern pack
        ViewGroup page = editor.findViewById(R.id.bg_page_grid);
        page.getChildAt(1).performClick();
        StandIn.await(() -> ImageContainer.getInstance().getBgColor() == -20);
        assertTrue(assertShownAsSaved(editor, 1, 1) != Color.WHITE); // the tile's colour, on the canvas as in the save
        // a tap on a page two pages on, then back: only that thumbnail stays marked
        androidx.viewpager.widget.ViewPager pager = editor.findViewById(R.id.viewPager);
        int first = pager.getCurrentItem();
        pager.setCurrentItem(first + 2, false);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup far = ((Fragment) pager.getAdapter().instantiateItem(pager, first + 2)).getView().findViewById(R.id.bg_page_grid);
        far.getChildAt(0).performClick();
        pager.setCurrentItem(first + 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        int marks = 0;
        for (int p = 0; p < pager.getChildCount(); p++) {
            ViewGroup grid = pager.getChildAt(p).findViewById(R.id.bg_page_grid);
            for (int i = 0; i < grid.getChildCount(); i++) {
                marks += grid.getChildAt(i).findViewById(R.id.gridselected).getVisibility() == View.VISIBLE ? 1 : 0;
            }
        }
        assertEquals(1, marks);

        // the pack panel's up button goes back to the list
        editor.findViewById(R.id.btn_up).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editor.isFragmentShown(FragmentBgListSub.TAG));
        assertTrue(editor.isFragmentShown(FragmentBgList.TAG));

        // the background button closes the list with the pack panel lying over it
        clickItem(editor, 5);
        clickTool(editor, "background");
        assertFalse(editor.isFragmentShown(FragmentBgList.TAG));
        assertFalse(editor.isFragmentShown(FragmentBgListSub.TAG));

        // turned with the pack panel open: the list shows again, and a pack opens its panel with its pages
        clickTool(editor, "background");
        StandIn.await(() -> list(editor).getAdapter().getItemCount() == 7);
        clickItem(editor, 5);
        EditorActivity turned = EditorJobsTest.screen.recreate().get();
        StandIn.await(() -> !turned.isProcessing());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(turned.isFragmentShown(FragmentBgListSub.TAG));
        assertTrue(turned.isFragmentShown(FragmentBgList.TAG));
        StandIn.await(() -> list(turned).getAdapter().getItemCount() == 7);
        clickItem(turned, 5);
        ImageContainer.getInstance().setBgColor(0);
        ((ViewGroup) turned.findViewById(R.id.bg_page_grid)).getChildAt(0).performClick();
        StandIn.await(() -> ImageContainer.getInstance().getBgColor() == -20);
        EditorActivity back = EditorJobsTest.turnWhileAway(); // the same, another screen on top
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(back.isFragmentShown(FragmentBgListSub.TAG));
        assertTrue(back.isFragmentShown(FragmentBgList.TAG));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the blur's pixels drawn as on a device
    public void theBlurToolLaysTheBlurredPhotoUnderTheCells() throws Exception {
        // photos red on the left, blue on the right: the blur's purple even beside the canvas's left edge, unblurred red
        TestMediaStore.install();
        for (int i = 0; i < 2; i++) {
            TestMediaStore.addImage(new File(Environment.getExternalStorageDirectory(), "DCIM"), "p" + i + ".png", 100 * (i + 1), Color.RED, Color.BLUE);
        }
        EditorActivity editor = EditorJobsTest.edit(EditorJobsTest.pick(EditorJobsTest.openPicker(R.id.cvGrid, PhotoSelectorWithLayoutActivity.class), 2));
        int purple = Color.rgb(127, 0, 127);
        java.util.function.Predicate<EditorActivity> blurred = e -> {
            View bg = find(e.findViewById(R.id.editor_canvas), BackgroundImageView.class);
            Bitmap shown = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), Bitmap.Config.ARGB_8888);
            bg.draw(new Canvas(shown));
            return distance(shown.getPixel(1, shown.getHeight() / 2), purple) < 16;
        };
        clickTool(editor, "background");
        clickItem(editor, 0); // none: the blur chosen next turns the background on again
        clickTool(editor, "blur");
        StandIn.await(() -> blurred.test(editor));
        assertEquals(2, ImageContainer.getInstance().getBgType());
        assertFalse(ImageContainer.getInstance().isNoBg());
        // the grid laid out again (the border's outer spacing): the canvas still shows the blur
        clickTool(editor, "border");
        ((SeekBar) editor.findViewById(R.id.outer_seek_bar)).setProgress(60);
        View relaid = find(editor.findViewById(R.id.editor_canvas), BackgroundImageView.class); // a drag step, drawn before its new blur is made
        relaid.measure(0, 0); // laid out as the next frame does
        relaid.layout(0, 0, relaid.getMeasuredWidth(), relaid.getMeasuredHeight());
        assertTrue(blurred.test(editor));
        shadowOf(Looper.getMainLooper()).idle();
        StandIn.await(() -> blurred.test(editor));
        // the screen turned with the blur open: the panel comes back while the photos still load. The
        // grid loader's thread waits here (BitmapLoader.getInstance is synchronized) until any blur the
        // panel asked for is done, so that blur comes back before the loaded grid
        clickTool(editor, "blur");
        assertTrue(editor.isFragmentShown(FragmentBlur.TAG));
        EditorActivity turned;
        synchronized (BitmapLoader.class) {
            turned = EditorJobsTest.screen.recreate().get();
            StandIn.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("blur")));
        }
        StandIn.await(() -> !turned.isProcessing());
        assertEquals(2, ImageContainer.getInstance().getBgType());
        StandIn.await(() -> blurred.test(turned));
        turned.onBackPressed(); // the blur panel closed: the save lays the same blur under the cells
        assertTrue(distance(assertShownAsSaved(turned, 1, turned.findViewById(R.id.editor_canvas).getLayoutParams().height / 2), purple) < 16);
    }

    @Test
    public void theBlurStaysUnderTheBatchPhotoWhenTheScreenTurns() throws Exception {
        TestMediaStore.install();
        TestMediaStore.addImage(new File(Environment.getExternalStorageDirectory(), "DCIM"), "p0.png", 100);
        EditorActivity editor = EditorJobsTest.edit(EditorJobsTest.pick(EditorJobsTest.openPicker(R.id.llMulti, PhotoSelectorWithLayoutActivity.class), 1));
        assertEquals(5, com.bravonex.app.common.EditorConfig.editMode);
        assertFalse(canvasDrawing(editor).contains("transformed"));
        clickTool(editor, "blur");
        StandIn.await(() -> canvasDrawing(editor).contains("transformed"));
        clickTool(editor, "blur"); // closed
        assertFalse(editor.isFragmentShown(FragmentBlur.TAG));
        EditorActivity turned = EditorJobsTest.screen.recreate().get(); // the single-photo canvas built again keeps the blur
        StandIn.await(() -> !turned.isProcessing());
        StandIn.await(() -> canvasDrawing(turned).contains("transformed"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the cells draw as on a device
    public void theBorderToolSpacesTheCellsApart() throws Exception {
        EditorActivity editor = EditorJobsTest.openEditor();
        Rect[] before = {cell(editor, 1), cell(editor, 2)};
        editor.findViewById(2).performClick(); // the right cell selected, its edge handle shown
        clickTool(editor, "border");
        ((SeekBar) editor.findViewById(R.id.outer_seek_bar)).setProgress(60);
        ((SeekBar) editor.findViewById(R.id.inner_seek_bar)).setProgress(60);
        ((SeekBar) editor.findViewById(R.id.corner_seek_bar)).setProgress(60);
        shadowOf(Looper.getMainLooper()).idle();
        Rect[] after = {cell(editor, 1), cell(editor, 2)};
        for (int i = 0; i < 2; i++) {
            assertTrue(after[i].left > before[i].left && after[i].top > before[i].top);
            assertTrue(after[i].right < before[i].right && after[i].bottom < before[i].bottom);
        }
        assertTrue(ImageContainer.getInstance().getCorner_radious() > 0);
        assertTrue(((MaskedImageView) editor.findViewById(2)).selected); // the spaced cell keeps its outline
        // the rounded corners on the canvas as in the save: just inside cell 2's bottom right corner, the background
        editor.onBackPressed();
        assertShownAsSaved(editor, after[1].right - 3, after[1].bottom - 3);
        // at the largest corner the save rounds the tall cell as the canvas does, not to a circle: beside its long edge, still the (white) background
        clickTool(editor, "border");
        ((SeekBar) editor.findViewById(R.id.corner_seek_bar)).setProgress(100);
        shadowOf(Looper.getMainLooper()).idle();
        editor.onBackPressed();
        Bitmap saved = BitmapFactory.decodeFile(ShareInfo.fromIntent(ResultPageJobsTest.save(editor)).getPath());
        float k = saved.getWidth() / (float) editor.findViewById(R.id.editor_canvas).getLayoutParams().width;
        assertTrue(Color.red(saved.getPixel((int) ((after[1].right - 1) * k), (int) ((after[1].bottom - 54) * k))) > 0xC0); // not the blue photo
        // a wide spacing leaves the background beside each cell, in the save too
        clickTool(editor, "border");
        ((SeekBar) editor.findViewById(R.id.outer_seek_bar)).setProgress(90);
        ((SeekBar) editor.findViewById(R.id.inner_seek_bar)).setProgress(90);
        shadowOf(Looper.getMainLooper()).idle();
        editor.onBackPressed();
        assertShownAsSaved(editor, cell(editor, 1).left - 10, cell(editor, 1).centerY());
        // a frame picked (the fourth; the first is none): its middle piece down the outer spacing there, in the save too
        clickTool(editor, "border");
        ((ViewGroup) editor.findViewById(R.id.frame_thumb_panel)).getChildAt(3).findViewById(R.id.bgthumb).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        editor.onBackPressed();
        int middle = BitmapFactory.decodeResource(editor.getResources(), com.bravonex.baselib.common.BgItemRegistry.Companion.getBorder(3).getMiddle()).getPixel(8, 8);
        int framed = assertShownAsSaved(editor, cell(editor, 1).left - 10, cell(editor, 1).centerY());
        assertTrue(Integer.toHexString(framed) + " shown, the piece " + Integer.toHexString(middle), distance(framed, middle) < 16); // was the background
        // the screen turned: the frame stays there, in the save too (it went with the old PhotoView)
        editor = EditorJobsTest.screen.recreate().get();
        GridJobsTest.waitForCanvas(editor);
        int kept = assertShownAsSaved(editor, cell(editor, 1).left - 10, cell(editor, 1).centerY());
        assertTrue(Integer.toHexString(kept) + " shown after the turn, the piece " + Integer.toHexString(middle), distance(kept, middle) < 16);
        // the outer spacing at its maximum still leaves each cell a tenth of the canvas at least
        clickTool(editor, "border");
        assertEquals(View.VISIBLE, ((ViewGroup) editor.findViewById(R.id.frame_thumb_panel)).getChildAt(3).findViewById(R.id.gridselected).getVisibility()); // the kept frame marked
        ((SeekBar) editor.findViewById(R.id.outer_seek_bar)).setProgress(100);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup.LayoutParams canvas = editor.findViewById(R.id.editor_canvas).getLayoutParams();
        for (int id = 1; id <= 2; id++) {
            assertTrue(cell(editor, id).width() >= canvas.width / 10 && cell(editor, id).height() >= canvas.height / 10);
        }
        // closed and opened again, the sliders stand where they were left and the spacing stays
        ((SeekBar) editor.findViewById(R.id.outer_seek_bar)).setProgress(11);
        ((SeekBar) editor.findViewById(R.id.inner_seek_bar)).setProgress(44);
        ((SeekBar) editor.findViewById(R.id.corner_seek_bar)).setProgress(53);
        shadowOf(Looper.getMainLooper()).idle();
        float[] spacing = {ImageContainer.getInstance().getOuter_space(), ImageContainer.getInstance().getInner_space(), ImageContainer.getInstance().getCorner_radious()};
        editor.onBackPressed();
        clickTool(editor, "border");
        assertEquals(11, ((SeekBar) editor.findViewById(R.id.outer_seek_bar)).getProgress());
        assertEquals(44, ((SeekBar) editor.findViewById(R.id.inner_seek_bar)).getProgress());
        assertEquals(53, ((SeekBar) editor.findViewById(R.id.corner_seek_bar)).getProgress());
        assertEquals(spacing[0], ImageContainer.getInstance().getOuter_space(), 0f);
        assertEquals(spacing[1], ImageContainer.getInstance().getInner_space(), 0f);
        assertEquals(spacing[2], ImageContainer.getInstance().getCorner_radious(), 0f);
        // four photos at the widest outer spacing, then a layout of narrower cells: the spacing is cut to them, no cell a sliver
        EditorActivity four = widestOuterSpacingThenFourColumns(EditorJobsTest.openEditor(R.id.cvGrid, 4));
        int width = four.findViewById(R.id.editor_canvas).getLayoutParams().width;
        assertTrue(cell(four, 1).width() >= width / 20 && cell(four, 4).width() >= width / 20); // they were 1 px wide, on the canvas and in the save
        // the screen turned with the panel open: the corner slider comes back where it was, and still squares the corners
        clickTool(four, "border");
        ((SeekBar) four.findViewById(R.id.corner_seek_bar)).setProgress(40);
        EditorActivity turned = EditorJobsTest.screen.recreate().get();
        StandIn.await(() -> !turned.isProcessing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40, ((SeekBar) turned.findViewById(R.id.corner_seek_bar)).getProgress());
        ((SeekBar) turned.findViewById(R.id.corner_seek_bar)).setProgress(0);
        assertEquals(0, ImageContainer.getInstance().getCorner_radious(), 0f);
        // turned sideways and back, the corner keeps its share of the canvas, not cut to the smaller one: the slider still reads 60
        ((SeekBar) turned.findViewById(R.id.corner_seek_bar)).setProgress(60);
        for (String turn : new String[]{"+land", "+port"}) {
            org.robolectric.RuntimeEnvironment.setQualifiers(turn);
            EditorActivity shown = EditorJobsTest.screen.recreate().get();
            StandIn.await(() -> !shown.isProcessing());
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(60, ((SeekBar) EditorJobsTest.screen.get().findViewById(R.id.corner_seek_bar)).getProgress());
        // a corner set in the custom-shape editor, after a grid laid out sideways, keeps its share when a layout is picked there
        org.robolectric.RuntimeEnvironment.setQualifiers("+land");
        EditorActivity wide = EditorJobsTest.screen.recreate().get();
        StandIn.await(() -> !wide.isProcessing());
        org.robolectric.RuntimeEnvironment.setQualifiers("+port");
        EditorActivity custom = GridJobsTest.openCustomShapeEditor();
        clickTool(custom, "border");
        ((SeekBar) custom.findViewById(R.id.corner_seek_bar)).setProgress(10);
        float share = ImageContainer.getInstance().getCorner_radious() / side(custom);
        custom.onBackPressed();
        EditorJobsTest.tool(custom, "layout").performClick();
        custom.findViewById(R.id.bgthumb_panel).findViewWithTag("grid_4_2").performClick();
        GridJobsTest.waitForCanvas(custom);
        assertEquals(share * side(custom), ImageContainer.getInstance().getCorner_radious(), 0.1f); // it was twice that
    }

    /** The canvas, no cell selected, shows at (x, y) what the save has there, to a JPEG's few levels; returns that colour. */
    private static int assertShownAsSaved(EditorActivity editor, int x, int y) {
        editor.getPhotoView().clearSelectedStatus();
        shadowOf(Looper.getMainLooper()).idle();
        View canvas = editor.findViewById(R.id.editor_canvas);
        Bitmap shown = Bitmap.createBitmap(canvas.getLayoutParams().width, canvas.getLayoutParams().height, Bitmap.Config.ARGB_8888);
        canvas.draw(new Canvas(shown));
        Bitmap saved = BitmapFactory.decodeFile(ShareInfo.fromIntent(ResultPageJobsTest.save(editor)).getPath());
        float k = saved.getWidth() / (float) shown.getWidth();
        int s = saved.getPixel((int) (x * k), (int) (y * k)), c = shown.getPixel(x, y);
        assertTrue(Integer.toHexString(s) + " saved, shown " + Integer.toHexString(c), distance(s, c) < 16);
        return c;
    }

    /** How far apart two colours are: the sum of their channels' differences. */
    static int distance(int s, int c) {
        return Math.abs(Color.red(s) - Color.red(c)) + Math.abs(Color.green(s) - Color.green(c)) + Math.abs(Color.blue(s) - Color.blue(c));
    }

    private static int side(EditorActivity editor) {
        ViewGroup.LayoutParams canvas = editor.findViewById(R.id.editor_canvas).getLayoutParams();
        return Math.min(canvas.width, canvas.height);
    }

    private static Rect cell(EditorActivity editor, int id) {
        View cell = editor.findViewById(id);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) cell.getLayoutParams();
        return new Rect(params.leftMargin, params.topMargin, params.leftMargin + params.width, params.topMargin + params.height);
    }

    /** Unlists and deletes the background packs bg_dots and bg_stripes if a test downloaded them (the store's background test does too). */
    public static void forgetDots() {
        java.util.List<? extends com.bravonex.baselib.resources.BaseResourcesInfo> items = BackgroundResourceManager.getInstance().getItems();
        if (items != null) {
            new java.util.ArrayList<>(items).stream().filter(p -> "bg_dots".equals(p.packageName) || "bg_stripes".equals(p.packageName))
                    .forEach(BackgroundResourceManager.getInstance()::removeAndDelete);
        }
    }

    /** The resource managers are one per process: no later test finds bg_dots or bg_stripes downloaded, nor bg_stripes bought. */
    @org.junit.After
    public void tearDown() {
        forgetDots();
        com.android.vending.billing.PlayBillingService.reset();
    }

    /** Border's outer spacing at its top, then the four-column layout grid_4_2. */
    static EditorActivity widestOuterSpacingThenFourColumns(EditorActivity four) {
        clickTool(four, "border");
        ((SeekBar) four.findViewById(R.id.outer_seek_bar)).setProgress(100);
        shadowOf(Looper.getMainLooper()).idle();
        four.onBackPressed();
        EditorJobsTest.tool(four, "layout").performClick();
        four.findViewById(R.id.bgthumb_panel).findViewWithTag("grid_4_2").performClick();
        GridJobsTest.waitForCanvas(four);
        return four;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the save draws as on a device
    public void aDownloadedPackImageLiesUnderTheCells() throws Exception {
        forgetDots(); // not downloaded, whatever ran before
        EditorActivity before = openBackgroundTool();
        // offline, bg_dots shows the no-connection dialog; the screen turned with it up (and the list
        // loaded again online, as offline it has no packs), a tap offline shows the dialog again
        android.net.NetworkInfo[] networks = before.getSystemService(android.net.ConnectivityManager.class).getAllNetworkInfo();
        android.net.NetworkInfo.State[] states = new android.net.NetworkInfo.State[networks.length];
        for (int i = 0; i < networks.length; i++) {
            states[i] = networks[i].getState();
            shadowOf(networks[i]).setConnectionStatus(android.net.NetworkInfo.State.DISCONNECTED);
        }
        clickItem(before, 6);
        android.app.Dialog noNetwork = ShadowDialog.getLatestDialog();
        assertTrue(noNetwork.isShowing());
        for (int i = 0; i < networks.length; i++) {
            shadowOf(networks[i]).setConnectionStatus(states[i]);
        }
        EditorActivity editor = EditorJobsTest.screen.recreate().get();
        StandIn.await(() -> !editor.isProcessing());
        shadowOf(Looper.getMainLooper()).idle();
        StandIn.await(() -> list(editor).getAdapter().getItemCount() == 7);
        for (android.net.NetworkInfo network : networks) {
            shadowOf(network).setConnectionStatus(android.net.NetworkInfo.State.DISCONNECTED);
        }
        clickItem(editor, 6);
        assertTrue(ShadowDialog.getLatestDialog() != noNetwork && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        for (int i = 0; i < networks.length; i++) {
            shadowOf(networks[i]).setConnectionStatus(states[i]);
        }
        // the paid bg_stripes bought from its detail, the detail closed: its row shows no crown
        com.android.vending.billing.PlayBillingService.putProduct("inapp", "bg_stripes", "$0.99", 990000, null);
        com.android.vending.billing.PlayBillingService.approveNextPurchase();
        android.provider.Settings.System.putString(editor.getContentResolver(), android.provider.Settings.System.ANDROID_ID, "android-1"); // a device has one
        clickItem(editor, 3);
        DetailPreviewDlgFragment detail = (DetailPreviewDlgFragment) editor.getSupportFragmentManager()
                .findFragmentByTag(FragmentBgList.TAG).getChildFragmentManager().findFragmentByTag(DetailPreviewDlgFragment.TAG);
        ViewPager pager = detail.getView().findViewById(com.bravonex.baselib.R.id.viewPager);
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
        shadowOf(editor.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.findViewById(R.id.download_btn).performClick();
        StandIn.await(() -> BackgroundResourceManager.getInstance().getItems().toString().contains("bg_stripes"));
        shadowOf(Looper.getMainLooper()).idle();
        page.findViewById(R.id.close_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list(editor).findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.bgthumb_state).getVisibility() != View.VISIBLE);
        layDots(editor);
        assertTrue(assertShownAsSaved(editor, 1, 1) != Color.WHITE); // the pack's image, on the canvas as in the save
        // the pack removed in My items and the editor back: the save still has the dots the canvas shows
        removeLaidDots();
        assertShownAsSaved(editor, 1, 1);
    }

    /** bg_dots (item 6 of the open background list, free, not yet downloaded) downloaded from its detail dialog, and its first image laid under the cells. */
    static void layDots(EditorActivity editor) throws Exception {
        clickItem(editor, 6); // its detail dialog
        Fragment list = editor.getSupportFragmentManager().findFragmentByTag(FragmentBgList.TAG);
        DetailPreviewDlgFragment dialog = (DetailPreviewDlgFragment) list.getChildFragmentManager()
                .findFragmentByTag(DetailPreviewDlgFragment.TAG);
        ViewPager pager = dialog.getView().findViewById(com.bravonex.baselib.R.id.viewPager);
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
        shadowOf(editor.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.findViewById(R.id.download_btn).performClick();
        StandIn.await(() -> BackgroundResourceManager.getInstance().getItems() != null
                && BackgroundResourceManager.getInstance().getItems().toString().contains("bg_dots"));
        shadowOf(Looper.getMainLooper()).idle();

        // the pack's sub panel: its first image
        ViewGroup grid = editor.findViewById(R.id.bg_page_grid);
        grid.getChildAt(0).performClick();
        StandIn.await(() -> ImageContainer.getInstance().getBgPath() != null);
    }

    /** The laid bg_dots removed in My items, its files gone, and the editor come back. */
    static void removeLaidDots() throws Exception {
        String bgPath = ImageContainer.getInstance().getBgPath();
        com.bravonex.app.resources.ResourceUtils.deleteResource(BackgroundResourceManager.getInstance().getItems().stream()
                .filter(p -> "bg_dots".equals(p.packageName)).findFirst().get());
        StandIn.await(() -> !new File(bgPath).exists());
        EditorJobsTest.screen.pause().stop().restart().start().resume();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the save draws as on a device
    public void theGalleryItemLaysAPhotoFromTheGalleryUnderTheCells() throws Exception {
        EditorActivity editor = openBackgroundTool();
        clickItem(editor, 1); // the gallery
        android.content.Intent gallery = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(android.content.Intent.ACTION_GET_CONTENT, gallery.getAction());
        File photo = TestMediaStore.addImage(new File(Environment.getExternalStorageDirectory(), "DCIM"), "bg.png", 300);
        Bitmap half = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888); // its left half see-through, its right half red
        half.eraseColor(Color.RED);
        half.setPixels(new int[200 * 400], 0, 200, 0, 0, 200, 400);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            half.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(editor).receiveResult(gallery, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(photo)));
        shadowOf(Looper.getMainLooper()).idle();
        int width = editor.findViewById(R.id.editor_canvas).getLayoutParams().width;
        assertEquals(Color.RED, assertShownAsSaved(editor, width - 2, 1)); // the photo's copy, filling the canvas
        assertEquals(Color.WHITE, assertShownAsSaved(editor, 1, 1)); // its see-through half shows the background colour, not black in the saved JPEG
        assertEquals(5, ImageContainer.getInstance().getBgType());

        // a swatch, then the gallery again; the screen turned there: the pick reaches the editor built again before its canvas
        clickItem(editor, 2);
        editor.findViewById(10002).performClick();
        clickItem(editor, 1);
        gallery = shadowOf(editor).getNextStartedActivityForResult().intent;
        android.os.Bundle saved = new android.os.Bundle();
        EditorJobsTest.screen.pause().stop().saveInstanceState(saved).destroy();
        org.robolectric.android.controller.ActivityController<EditorActivity> screen = org.robolectric.Robolectric.buildActivity(EditorActivity.class, editor.getIntent()).create(saved).start();
        EditorActivity turned = screen.get(); // the result comes after onStart, before the canvas has loaded
        shadowOf(turned).receiveResult(gallery, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(photo)));
        assertTrue(turned.isProcessing());
        screen.postCreate(saved).resume().visible();
        StandIn.await(() -> !turned.isProcessing());
        assertEquals(5, ImageContainer.getInstance().getBgType());
        assertEquals(Color.RED, assertShownAsSaved(turned, width - 2, 1));
        assertShownAsSaved(turned, 1, 1); // the swatch's colour under the see-through half, on the turned canvas as in the save
        // the custom-shape grid: black, then the photo, then a ratio: its rebuilt canvas has the black under the photo too
        shadowOf(turned).clearNextStartedActivities(); // the two gallery picks, else the app start below takes one for the splash's next screen
        EditorActivity custom = GridJobsTest.openCustomShapeEditor();
        clickTool(custom, "background");
        StandIn.await(() -> list(custom).getAdapter() != null && list(custom).getAdapter().getItemCount() == 7);
        clickItem(custom, 2);
        custom.findViewById(10001).performClick();
        clickItem(custom, 1);
        shadowOf(custom).receiveResult(shadowOf(custom).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(photo)));
        shadowOf(Looper.getMainLooper()).idle();
        custom.openTool("ratio");
        ((ViewGroup) custom.findViewById(R.id.ratio_list)).findViewWithTag(4).performClick();
        GridJobsTest.waitForCanvas(custom);
        assertEquals(Color.BLACK, assertShownAsSaved(custom, 1, 1)); // it was white on the canvas
    }
}
