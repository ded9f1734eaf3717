package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.bravonex.app.release.StickerJobsTest.touch;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.MainPageActivity;
import com.bravonex.app.R;
import com.bravonex.app.cloud.share.newshare.ShareInfo;
import com.bravonex.app.common.util.DisplayUtils;
import com.bravonex.app.infoc.report.EditStatsReport;
import com.bravonex.app.release.font.FontListViewModel;
import com.bravonex.app.release.model3.TextStoreItem;
import com.bravonex.app.release.text.TextItemView;
import com.bravonex.app.release.text.TextTemplateViewModel;
import com.bravonex.app.resources.font.FontResourceInfo;
import com.bravonex.app.resources.font.FontResourceManager;
import com.bravonex.baselib.common.BgColorRegistry;
import com.bravonex.testing.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

/** The text jobs of the collage editor: add and style a text, text templates, recent texts. */
@RunWith(RobolectricTestRunner.class)
public class TextJobsTest {

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Clicks the editor's menu button of a tool. */
    static void tool(EditorActivity editor, String name) {
        editor.findViewById(R.id.editor_menu).findViewWithTag(name).performClick();
        idle(200);
    }

    /** Opens the text tool, types text in the text box and confirms it. */
    static TextItem addText(EditorActivity editor, String text) {
        tool(editor, "text");
        Fragment box = editor.getSupportFragmentManager().findFragmentByTag(FragmentTextEditNew.getTAG());
        idle(500); // the box shows its tool bar once drawn
        ((EditText) box.getView().findViewById(R.id.edit_text)).setText(text);
        box.getView().findViewById(R.id.btn_confirm).performClick();
        idle(500);
        return (TextItem) editor.getPhotoView().getSelectedItem();
    }

    /** The texts drawn on a canvas. */
    static class RecordingCanvas extends Canvas {
        final List<String> texts = new ArrayList<>();

        RecordingCanvas() {
            super(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            texts.add(text.subSequence(start, end).toString());
        }

        @Override
        public void drawTextOnPath(String text, Path path, float hOffset, float vOffset, Paint paint) {
            texts.add("path:" + text);
        }
    }

    static List<String> drawn(EditorActivity editor) {
        RecordingCanvas canvas = new RecordingCanvas();
        editor.getPhotoView().draw(canvas);
        return canvas.texts;
    }

    /** The first list row showing text. */
    static View row(RecyclerView list, String text) {
        StandIn.await(() -> list.getAdapter() != null && list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView label = child instanceof TextView ? (TextView) child : child.findViewById(R.id.font_text);
            if (label != null && text.contentEquals(label.getText())) {
                return child;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Draws the canvas (which lays out the handles), then drags the text's wrap handle, at its box's right middle, by (dx, dy). */
    static void dragWrapHandle(EditorActivity editor, TextItem item, int dx, int dy) {
        drawn(editor);
        int x = Math.round(item.getPoints()[6]);
        int y = Math.round(item.getPoints()[7]);
        touch(editor.getPhotoView(), MotionEvent.ACTION_DOWN, x, y);
        touch(editor.getPhotoView(), MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(editor.getPhotoView(), MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    static int fullH = -1;

    /** Stands in for a soft keyboard of the given height (0 hides it) by shortening the display, then lays out the window. */
    static void keyboard(View any, int bottom) {
        if (fullH < 0) fullH = ShadowDisplay.getDefaultDisplay().getHeight();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(fullH - bottom);
        any.getRootView().getViewTreeObserver().dispatchOnGlobalLayout();
    }

    /** Downloads the app server's free font as the store's font page does. */
    static FontResourceInfo downloadFont(EditorActivity editor) throws Exception {
        Settings.System.putString(editor.getContentResolver(), Settings.System.ANDROID_ID, "android-1");
        List<FontResourceInfo> fonts = BuildersKt.runBlocking(Dispatchers.getUnconfined(),
                (scope, cont) -> new FontListViewModel().queryFontListCo(editor, "test", cont));
        FontResourceInfo free = fonts.get(0);
        File file = new File(free.getResourceDownloadPath());
        file.getParentFile().mkdirs();
        Files.copy(new URL(free.archivesUrl).openStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        FontResourceManager.Companion.getInstance().addItem(free);
        TextTypefaceUtils.getInstance(editor).reload();
        return free;
    }

    /**
     * The font singletons as a new process has them: the downloaded-font list (FontResourceManager) and the
     * font folder (TextTypefaceUtils) keep the files of the test that made them, while the font panel reads
     * the list of the running one.
     */
    static void freshFontSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{FontResourceManager.class, TextTypefaceUtils.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Test
    public void addTextThenStyleItAndTheCanvasShowsIt() throws Exception {
        freshFontSingletons(); // an earlier test's font store (StoreJobsTest) may have made them
        EditorActivity editor = EditorJobsTest.openEditor();
        TextItem item = addText(editor, "Hello");
        assertEquals(1, editor.getPhotoView().getTextItemSize());
        assertEquals("Hello", item.getText());
        assertTrue(drawn(editor).contains("Hello"));

        tool(editor, "font");
        row(editor.findViewById(R.id.edit_font_list), "Pacifico"); // its list loaded in the background, as before a hand reaches the store
        editor.findViewById(R.id.store_font_icon_click_button).performClick(); // the font store
        Intent store = shadowOf(editor).getNextStartedActivityForResult().intent;
        FontResourceInfo font = downloadFont(editor);
        shadowOf(editor).receiveResult(store, Activity.RESULT_OK, new Intent().putExtra("extra_resource_info", font));
        StandIn.await(() -> "DejaVuSansMono-Oblique".equals(item.fontName)); // the panel picks the store's font
        RecyclerView fonts = editor.findViewById(R.id.edit_font_list);
        row(fonts, "DejaVu Sans Mono Oblique").performClick(); // downloaded, listed first
        idle(100);
        assertEquals("DejaVuSansMono-Oblique", item.fontName);
        row(fonts, "Pacifico").performClick(); // built in
        idle(100);
        assertEquals("Pacifico", item.fontName);
        assertEquals(TextTypefaceUtils.getInstance(editor).getTypeface(2), item.getTypeface());
        row(fonts, "DejaVu Sans Mono Oblique").findViewById(R.id.font_trash_bin_btn).performClick(); // deleted
        idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100); // the dialog's click runs: the list rebuilds in the background
        row(fonts, "Pacifico").performClick(); // the list rebuilt
        idle(100);
        assertEquals(BuiltinFonts.getNames().size(), fonts.getAdapter().getItemCount()); // the deleted font is gone
        assertEquals(TextTypefaceUtils.getInstance(editor).getTypeface(1), item.getTypeface());
        editor.findViewById(R.id.store_font_icon_click_button).performClick(); // the store again: a download, then Back
        downloadFont(editor);
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        row(fonts, "Pacifico").performClick();
        idle(100);
        assertEquals(TextTypefaceUtils.getInstance(editor).getTypeface(2), item.getTypeface());
        tool(editor, "font"); // closed; a second font comes from a store opened elsewhere, then the panel again
        FontResourceInfo second = new FontResourceInfo();
        second.setName("Second");
        second.setFileName("Second.ttf");
        second.type = 0; // free
        Files.copy(new File(font.getResourceDownloadPath()).toPath(), new File(second.getResourceDownloadPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        FontResourceManager.Companion.getInstance().addItem(second);
        try {
            TextTypefaceUtils.getInstance(editor).reload(); // as the store's font page does
            tool(editor, "font");
            row(editor.findViewById(R.id.edit_font_list), "DejaVu Sans Mono Oblique").performClick();
            idle(100);
            assertEquals("DejaVuSansMono-Oblique", item.fontName); // the tapped row's font, not the new one
            row(editor.findViewById(R.id.edit_font_list), "Second.ttf").findViewById(R.id.font_trash_bin_btn).performClick(); // another font deleted
            idle(100);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(100); // the list rebuilds in the background
            assertEquals(editor.getColor(R.color.photo_gb_detceles_tsil_tnof_tide), ((android.graphics.drawable.ColorDrawable)
                    row(editor.findViewById(R.id.edit_font_list), "DejaVu Sans Mono Oblique").getBackground()).getColor()); // the text's font is marked still
            tool(editor, "font");
            TextTypefaceUtils.getInstance(editor).reload(); // another download: new typefaces
            tool(editor, "font"); // the text's font is marked again
            assertEquals(editor.getColor(R.color.photo_gb_detceles_tsil_tnof_tide), ((android.graphics.drawable.ColorDrawable)
                    row(editor.findViewById(R.id.edit_font_list), "DejaVu Sans Mono Oblique").getBackground()).getColor());
            row(editor.findViewById(R.id.edit_font_list), "Pacifico").performClick();
            idle(100);
        } finally { // the font folder and the downloaded list outlive the test: they reach no other one
            FontResourceManager.Companion.getInstance().removeItem(second, false);
            new File(second.getResourceDownloadPath()).delete();
        }
        tool(editor, "font"); // closed; a paid font of an unpaid user, newest in the folder, is left out of the list
        FontResourceInfo paid = new FontResourceInfo();
        paid.setName("Paid");
        paid.setFileName("Paid.ttf");
        paid.type = 1;
        File paidFile = new File(paid.getResourceDownloadPath());
        Files.copy(new File(font.getResourceDownloadPath()).toPath(), paidFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        paidFile.setLastModified(new File(font.getResourceDownloadPath()).lastModified() + 60_000);
        FontResourceManager.Companion.getInstance().addItem(paid);
        try {
            TextTypefaceUtils.getInstance(editor).reload();
            tool(editor, "font");
            row(editor.findViewById(R.id.edit_font_list), "DejaVu Sans Mono Oblique").performClick();
            idle(100);
            assertEquals("DejaVuSansMono-Oblique", item.fontName); // the tapped row's font, not the hidden paid one
            row(editor.findViewById(R.id.edit_font_list), "Pacifico").performClick();
            idle(100);
            assertEquals("Pacifico", item.fontName); // not the downloaded font listed before it
            tool(editor, "font");
            tool(editor, "font"); // reopened: its mark is on the text's font
            idle(100);
            assertEquals(editor.getResources().getColor(R.color.photo_gb_detceles_tsil_tnof_tide),
                    ((ColorDrawable) row(editor.findViewById(R.id.edit_font_list), "Pacifico").getBackground()).getColor());
        } finally {
            FontResourceManager.Companion.getInstance().removeItem(paid, false);
            paidFile.delete();
        }

        tool(editor, "stroke");
        assertTrue(item.getStrokeEnabled());
        tool(editor, "shadow");
        assertTrue(item.isShadowEnabled());

        tool(editor, "color"); // the background list for the text: a swatch colours its letters, the full picker its box
        StandIn.await(() -> BackgroundJobsTest.list(editor).getAdapter().getItemCount() == 7);
        BackgroundJobsTest.clickItem(editor, 2);
        editor.findViewById(10002).performClick();
        assertEquals(BgColorRegistry.COLORS[2], item.getTextColor());
        BackgroundJobsTest.touchFullPickersCorner(editor);
        StandIn.await(() -> item.bgIndex == Color.RED);
        assertEquals(BgColorRegistry.COLORS[2], item.getTextColor());

        tool(editor, "align");
        editor.findViewById(R.id.btn_left_align).performClick();
        assertEquals(Layout.Alignment.ALIGN_NORMAL, item.getAlignment());

        tool(editor, "curve");
        assertEquals(400, item.getCurve()); // a straight text opens the panel bent by 400
        assertTrue(drawn(editor).contains("path:Hello"));
        int[] bentUp = {item.getItemWidth(), item.getItemHeight()};
        com.bravonex.imagelib.filter.StartPointSeekBar curveBar = editor.findViewById(R.id.curve_seek_bar);
        curveBar.setProgress(-100); // a quick drag: the text ends bent as far as the thumb is left
        curveBar.setProgress(200);
        curveBar.setProgress(-400);
        StandIn.await(() -> item.getCurve() == -400);
        assertEquals(bentUp[0], item.getItemWidth()); // bent down, the same box
        assertEquals(bentUp[1], item.getItemHeight());

        tool(editor, "path");
        assertEquals("arc", item.getSelectedKey()); // the first path
        assertEquals(28f, item.getTextSize(), 0.01f); // opening the panel keeps a 28 text at 28, off the size bar's steps
        ((SeekBar) editor.findViewById(R.id.text_size_seekbar)).setProgress(20); // sized after the stroke
        assertEquals(0.1f, item.getStrokeScale(), 0.01f); // the outline keeps its tenth of the letters
        RecyclerView paths = editor.findViewById(R.id.path_list);
        idle(100);
        paths.getChildAt(2).performClick(); // row 0 clears, then arc, circle, ...
        assertEquals("circle", item.getSelectedKey());
        assertTrue(drawn(editor).contains("path:Hello"));

        editor.postEvent(2, item); // the copy button
        TextItem copy = (TextItem) editor.getPhotoView().getSelectedItem();
        assertEquals(2, editor.getPhotoView().getTextItemSize());
        assertTrue(editor.getPhotoView().getItems().indexOf(copy) < editor.getPhotoView().getItems().indexOf(item)); // drawn over the original
        assertEquals("circle", copy.getSelectedKey());
        assertEquals("Pacifico", copy.fontName);

        paths.getChildAt(0).performClick(); // the path cleared: the copy is straight again
        assertNull(copy.getSelectedKey());
        assertTrue(drawn(editor).contains("Hello"));

        for (int i = 2; i < 15; i++) editor.postEvent(2, item); // copied up to the limit of 15 texts
        assertEquals(15, editor.getPhotoView().getTextItemSize());
        ShadowToast.reset();
        editor.postEvent(2, item); // a copy past the limit adds nothing and says why
        assertEquals(15, editor.getPhotoView().getTextItemSize());
        assertEquals(editor.getString(R.string.photo_timil_xam_kramretaw), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTextMenusEditChangesTheWordsOfTheSelectedText() throws Exception {
        EditorActivity editor = EditorJobsTest.openEditor();
        TextItem item = addText(editor, "Hello");
        tool(editor, "edit");
        View box = editor.getSupportFragmentManager().findFragmentByTag(FragmentTextEditNew.getTAG()).getView();
        assertEquals("Hello", ((EditText) box.findViewById(R.id.edit_text)).getText().toString());
        // the box lies over the editor's top bar on its own ground, where its words read
        assertTrue(box.findViewById(R.id.base_container).getBackground() instanceof android.graphics.drawable.ColorDrawable);
        int ground = ((android.graphics.drawable.ColorDrawable) box.findViewById(R.id.base_container).getBackground()).getColor();
        assertTrue(androidx.core.graphics.ColorUtils.calculateContrast(((EditText) box.findViewById(R.id.edit_text)).getCurrentTextColor(), ground) >= 3);
        assertTrue(androidx.core.graphics.ColorUtils.calculateContrast(((TextView) ((android.view.ViewGroup) box.findViewById(R.id.btn_confirm)).getChildAt(0)).getCurrentTextColor(), ground) >= 3);
        ((EditText) box.findViewById(R.id.edit_text)).setText("Bye");
        box.findViewById(R.id.btn_confirm).performClick();
        idle(500);
        assertEquals(1, editor.getPhotoView().getTextItemSize());
        assertEquals("Bye", item.getText());
        assertTrue(drawn(editor).contains("Bye"));
        tool(editor, "edit"); // edited and cancelled, then a tap on the fading box: the text keeps its words
        box = editor.getSupportFragmentManager().findFragmentByTag(FragmentTextEditNew.getTAG()).getView();
        ((EditText) box.findViewById(R.id.edit_text)).setText("Changed");
        box.findViewById(R.id.btn_cancel).performClick();
        idle(50);
        box.performClick();
        idle(500);
        assertEquals("Bye", item.getText());
        Layout.Alignment aligned = item.getAlignment(); // aligned anew in the box, then cancelled: the text keeps its alignment
        tool(editor, "edit");
        box = editor.getSupportFragmentManager().findFragmentByTag(FragmentTextEditNew.getTAG()).getView();
        box.findViewById(aligned == Layout.Alignment.ALIGN_OPPOSITE ? R.id.btn_left_align : R.id.btn_right_align).performClick();
        box.findViewById(R.id.btn_cancel).performClick();
        idle(500);
        assertEquals(aligned, item.getAlignment());
        for (int keyboardUp = 0; keyboardUp < 2; keyboardUp++) { // aligned anew, then Back (with the keyboard up or not) drops the box as Cancel does
            tool(editor, "edit");
            box = editor.getSupportFragmentManager().findFragmentByTag(FragmentTextEditNew.getTAG()).getView();
            box.findViewById(aligned == Layout.Alignment.ALIGN_CENTER ? R.id.btn_left_align : R.id.btn_center_align).performClick();
            ((EditText) box.findViewById(R.id.edit_text)).setText("Gone");
            if (keyboardUp == 1) { // the keyboard goes before the box's fade ends: the typed text is still dropped
                keyboard(box, box.getRootView().getHeight() / 2);
                box.findViewById(R.id.edit_text).onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                idle(50);
                keyboard(box, 0);
            } else {
                editor.onBackPressed();
            }
            idle(500);
            assertNull(editor.getSupportFragmentManager().findFragmentByTag(FragmentTextEditNew.getTAG()));
            assertEquals("Bye", item.getText());
            assertEquals(aligned, item.getAlignment());
        }
        tool(editor, "edit"); // aligned anew and confirmed, then Back during the fade: the new alignment stays
        box = editor.getSupportFragmentManager().findFragmentByTag(FragmentTextEditNew.getTAG()).getView();
        box.findViewById(aligned == Layout.Alignment.ALIGN_CENTER ? R.id.btn_left_align : R.id.btn_center_align).performClick();
        Layout.Alignment confirmed = item.getAlignment();
        box.findViewById(R.id.btn_confirm).performClick();
        idle(50);
        editor.onBackPressed();
        idle(500);
        assertEquals(confirmed, item.getAlignment());
        item.scaleBy(2f); // pinched larger, then edited to a long sentence: it wraps within 80% of the canvas
        tool(editor, "edit");
        box = editor.getSupportFragmentManager().findFragmentByTag(FragmentTextEditNew.getTAG()).getView();
        ((EditText) box.findViewById(R.id.edit_text)).setText(new String(new char[40]).replace("\0", "word "));
        box.findViewById(R.id.btn_confirm).performClick();
        idle(500);
        RectF onScreen = new RectF(0, 0, item.mTextLayout.getWidth(), 0); // the width its lines wrap in
        item.getMatrix().mapRect(onScreen);
        assertTrue(onScreen.width() <= 0.8f * editor.getPhotoView().getWidth());
        tool(editor, "edit"); // confirmed, then Home during the fade, the state saved right after the pause as on API 27 and lower
        editor.getSupportFragmentManager().findFragmentByTag(FragmentTextEditNew.getTAG()).getView().findViewById(R.id.btn_confirm).performClick();
        idle(50);
        EditorJobsTest.screen.pause().saveInstanceState(new android.os.Bundle());
        idle(500);
        assertNull(editor.getSupportFragmentManager().findFragmentByTag(FragmentTextEditNew.getTAG()));
    }

    @Test
    public void theWrapHandleAtTheBoxsRightMiddleWidensTheBox() throws Exception {
        EditorActivity editor = EditorJobsTest.openEditor();
        TextItem item = addText(editor, "Hello there");
        int width = item.getItemWidth();
        dragWrapHandle(editor, item, 40, 0);
        assertEquals(width + 40, item.getItemWidth(), 2f);

        item.rotate(-270); // turned back three quarters: it stands as at +90, its right side down
        width = item.getItemWidth();
        drawn(editor);
        float startX = item.getPoints()[0], startY = item.getPoints()[1]; // the start edge's corner, at the top right on screen
        dragWrapHandle(editor, item, 0, 40);
        assertEquals("dragged along the turned text", width + 40, item.getItemWidth(), 2f);
        assertEquals("the turned text's start edge stays put", startX, item.getPoints()[0], 1f);
        assertEquals(startY, item.getPoints()[1], 1f);

        item.rotate(90); // upside down: the handle at the text's left on screen
        drawn(editor);
        int x = Math.round(item.getPoints()[6]);
        int y = Math.round(item.getPoints()[7]);
        width = item.getItemWidth();
        touch(editor.getPhotoView(), MotionEvent.ACTION_DOWN, x + 40, y); // on the text, clear of the handle
        touch(editor.getPhotoView(), MotionEvent.ACTION_MOVE, x + 60, y);
        touch(editor.getPhotoView(), MotionEvent.ACTION_UP, x + 60, y);
        assertEquals("a drag on the text moves it, its width stays", width, item.getItemWidth(), 2f);
    }

    @Test
    public void aTextDeletedWithItsButtonTakesItsMenuAlong() throws Exception {
        EditorActivity editor = EditorJobsTest.openEditor();
        TextItem item = addText(editor, "Hello");
        drawn(editor); // a draw lays out the buttons
        int dp32 = DisplayUtils.dpToPx(editor, 32f);
        item.scaleBy(0.5f); // pinched to half: its ✕ and, below it, its copy icon overlap
        drawn(editor);
        float[] copy = item.getCopyButtonPoint(dp32, dp32);
        float x = copy[0] + 4, y = copy[1] + 4; // the copy icon's top left, where the ✕ reaches too
        assertTrue(item.getDeleteButtonPoint(dp32, dp32)[1] + dp32 > y);
        List<Bitmap> icons = new ArrayList<>(); // the icons drawn over that spot, the top one last
        editor.getPhotoView().draw(new RecordingCanvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                if (left <= x && x < left + bitmap.getWidth() && top <= y && y < top + bitmap.getHeight()) icons.add(bitmap);
            }
        });
        touch(editor.getPhotoView(), MotionEvent.ACTION_DOWN, x, y);
        touch(editor.getPhotoView(), MotionEvent.ACTION_UP, x, y);
        idle(100);
        AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("the tap there asks to delete", asked.isShowing());
        assertFalse("so the ✕ is drawn on top there", icons.get(icons.size() - 1) == editor.getPhotoView().getTextCopyButton());
        asked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        item.scaleBy(2f);
        drawn(editor);
        float[] delete = item.getDeleteButtonPoint(dp32, dp32);
        touch(editor.getPhotoView(), MotionEvent.ACTION_DOWN, delete[0] + dp32 / 2f, delete[1] + dp32 / 2f);
        touch(editor.getPhotoView(), MotionEvent.ACTION_UP, delete[0] + dp32 / 2f, delete[1] + dp32 / 2f);
        idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(0, editor.getPhotoView().getTextItemSize());
        assertNull(editor.findViewById(R.id.editor_menu).findViewWithTag("font")); // the main menu again
        assertNotNull(editor.findViewById(R.id.editor_menu).findViewWithTag("sticker"));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the legacy layout lays any text out on one line
    public void theSpacingSetInTheAlignPanelIsWhereTheNextTextStarts() throws Exception {
        EditorActivity editor = EditorJobsTest.openEditor();
        TextItem spaced = addText(editor, "Best Summer"); // spaced in the panel, a one-line text keeps its one line
        tool(editor, "align");
        float[] middle = spaced.getCenter();
        ((SeekBar) editor.findViewById(R.id.letter_seek_bar)).setProgress(80);
        assertEquals(middle[0], spaced.getCenter()[0], 1f); // wider about its middle, not its top-left
        assertEquals(1, spaced.mTextLayout.getLineCount()); // not wrapped in a box a fraction of a pixel too narrow
        SeekBar line = editor.findViewById(R.id.line_seek_bar);
        line.setProgress(0); // the line bar left at 0: 0.02 applied, 0 stored
        shadowOf(line).getOnSeekBarChangeListener().onStopTrackingTouch(line);
        editor.onBackPressed();
        editor.onBackPressed(); // the panel, then the text menu, closes
        assertEquals(0.02f, addText(editor, "One").getLineSpacing(), 0.001f); // the next text starts at 0.02 too, not 0
        tool(editor, "align");
        SeekBar letter = editor.findViewById(R.id.letter_seek_bar);
        letter.setProgress(75);
        shadowOf(letter).getOnSeekBarChangeListener().onStopTrackingTouch(letter);
        line = editor.findViewById(R.id.line_seek_bar);
        line.setProgress(80);
        shadowOf(line).getOnSeekBarChangeListener().onStopTrackingTouch(line);
        editor.onBackPressed(); // the panel closes, the text menu stays
        assertNotNull(editor.findViewById(R.id.editor_menu).findViewWithTag("font"));
        editor.onBackPressed(); // the text menu closes and the text is no longer selected
        assertNull(editor.getPhotoView().getSelectedItem());
        assertFalse(editor.isFinishing());
        TextItem next = addText(editor, "Two");
        assertEquals(0.5f, next.getLetterSpacing(), 0.01f);
        assertEquals(1.6f, next.getLineSpacing(), 0.01f);

        tool(editor, "align");
        letter = editor.findViewById(R.id.letter_seek_bar);
        letter.setProgress(9);
        line = editor.findViewById(R.id.line_seek_bar);
        line.setProgress(53);
        float spacing = next.getLetterSpacing();
        editor.onBackPressed();
        tool(editor, "align"); // opened again: the bars where they were left, the text's spacing unchanged
        assertEquals(9, ((SeekBar) editor.findViewById(R.id.letter_seek_bar)).getProgress());
        assertEquals(53, ((SeekBar) editor.findViewById(R.id.line_seek_bar)).getProgress());
        assertEquals(spacing, next.getLetterSpacing(), 0.001f);

        middle = next.getCenter();
        tool(editor, "path"); // the straight text takes the first path about its middle
        assertEquals(middle[1], next.getCenter()[1], 1f);
        letter = editor.findViewById(R.id.text_letterspace_seekbar);
        letter.setProgress(10);
        middle = next.getCenter();
        SeekBar sizeBar = editor.findViewById(R.id.text_size_seekbar);
        sizeBar.setProgress(53);
        shadowOf(sizeBar).getOnSeekBarChangeListener().onStopTrackingTouch(sizeBar); // let go at 53: size 31.8 stored for the next text
        assertEquals(middle[0], next.getCenter()[0], 1f); // sized about its middle
        assertEquals(middle[1], next.getCenter()[1], 1f);
        spacing = next.getLetterSpacing();
        float size = next.getTextSize();
        editor.onBackPressed();
        tool(editor, "path"); // the Path panel opened again: its bars where they were left, the spacing and size unchanged
        assertEquals(10, ((SeekBar) editor.findViewById(R.id.text_letterspace_seekbar)).getProgress());
        assertEquals(spacing, next.getLetterSpacing(), 0.001f);
        assertEquals(53, ((SeekBar) editor.findViewById(R.id.text_size_seekbar)).getProgress());
        assertEquals(size, next.getTextSize(), 0.001f);

        EditorActivity turned = EditorJobsTest.screen.recreate().get(); // turned with the Path panel open: no text is selected after
        StandIn.await(() -> !turned.isProcessing());
        assertFalse(turned.isFragmentShown(EditorTextTool.TAG_PATH)); // the panel closes with the text menu, not left dead
        assertNotNull(turned.findViewById(R.id.editor_menu).findViewWithTag("sticker")); // the main menu
        tool(turned, "sticker");
        assertTrue(turned.isFragmentShown(EditorActivity.TAG_STICKER)); // the next tool's panel opens
        TextItem three = addText(turned, "Three");
        assertEquals(31.8f, three.getTextSize(), 0.01f); // the size let go in the Path panel, not 28
        assertEquals(three.getCanvasWidth() / 2f, three.getCenter()[0], 1f); // still in the middle of the canvas
        assertEquals(three.getCanvasHeight() / 2f, three.getCenter()[1], 1f);
        middle = three.getCenter();
        tool(turned, "curve"); // bent by 400 about its middle
        assertEquals(middle[1], three.getCenter()[1], 1f);
        turned.onBackPressed();
        tool(turned, "align");
        EditorActivity back = EditorJobsTest.turnWhileAway(); // the Align panel open, another screen on top, then turned
        assertFalse(back.isFragmentShown(EditorTextTool.TAG_ALIGN)); // closed, not back with no text and dead controls
        tool(back, "text");
        back = EditorJobsTest.turnWhileAway(); // the same with the text box open
        assertNull(back.getSupportFragmentManager().findFragmentByTag(FragmentTextEditNew.getTAG())); // no invisible box swallows the first Back
        assertEquals(4, back.getPhotoView().getTextItemSize()); // the texts handed over, the new empty one dropped
    }

    @Test
    public void aNewTextLiesOverTheScrapbooksPhoto() throws Exception {
        EditorActivity editor = EditorJobsTest.openEditor(R.id.llScrapbook, 1);
        TextItem item = addText(editor, "Hello");
        assertEquals(0, editor.getPhotoView().getItems().indexOf(item)); // drawn and saved over the photo
        editor.getPhotoView().clearSelectedStatus();
        item.updateMatrix();
        touch(editor.getPhotoView(), MotionEvent.ACTION_DOWN, item.getCenter()[0], item.getCenter()[1]);
        touch(editor.getPhotoView(), MotionEvent.ACTION_UP, item.getCenter()[0], item.getCenter()[1]);
        assertTrue(editor.getPhotoView().getSelectedItem() == item); // a tap on it picks the text, not the photo
        EditorActivity turned = EditorJobsTest.screen.recreate().get(); // turned: the text comes back unselected, not framed with nothing selected
        StandIn.await(() -> !turned.isProcessing());
        assertEquals(2, turned.getPhotoView().getItemsSize());
        for (BaseItem kept : turned.getPhotoView().getItems()) assertFalse(kept.isSelected());
    }

    @Test
    public void anEmptyTextIsTakenOffTheCanvas() throws Exception {
        EditorActivity editor = EditorJobsTest.openEditor();
        addText(editor, "");
        assertEquals(0, editor.getPhotoView().getTextItemSize());
        tool(editor, "text"); // the screen turns while a new text is typed
        idle(500);
        ((EditText) editor.getSupportFragmentManager().findFragmentByTag(FragmentTextEditNew.getTAG()).getView().findViewById(R.id.edit_text)).setText("Typed");
        EditorActivity turned = EditorJobsTest.screen.recreate().get();
        StandIn.await(() -> !turned.isProcessing());
        idle(500);
        Fragment box = turned.getSupportFragmentManager().findFragmentByTag(FragmentTextEditNew.getTAG());
        assertNull(box); // not left without a view over the editor
        assertEquals(1, turned.getPhotoView().getTextItemSize());
        assertTrue(drawn(turned).contains("Typed")); // the typed text stays on the canvas
        TextItem typed = (TextItem) turned.getPhotoView().getItems().stream().filter(i -> i instanceof TextItem).findFirst().get();
        typed.updateMatrix();
        assertEquals(typed.getCanvasWidth() / 2f, typed.getCenter()[0], 1f); // grown about its middle, as a confirmed text is
        assertEquals(typed.getCanvasHeight() / 2f, typed.getCenter()[1], 1f);
        tool(turned, "text"); // an empty text, another screen on top, then turned: the state was saved at stop, and a device saves none again
        idle(500);
        ((EditText) turned.getSupportFragmentManager().findFragmentByTag(FragmentTextEditNew.getTAG()).getView().findViewById(R.id.edit_text)).setText("");
        android.os.Bundle saved = new android.os.Bundle();
        EditorJobsTest.screen.pause().stop().saveInstanceState(saved);
        org.robolectric.util.ReflectionHelpers.setField(Activity.class, turned, "mChangingConfigurations", true);
        EditorJobsTest.screen.destroy();
        EditorActivity back = org.robolectric.Robolectric.buildActivity(EditorActivity.class, turned.getIntent()).setup(saved).get();
        StandIn.await(() -> !back.isProcessing());
        idle(500);
        assertEquals(1, back.getPhotoView().getTextItemSize()); // the empty text is off the handed-over canvas
    }

    @Test
    public void aTemplatePutsItsTextsOnTheCanvas() throws Exception {
        EditorActivity editor = EditorJobsTest.openEditor();
        addText(editor, "Hi");
        tool(editor, "template");
        tool(editor, "template"); // a second tap closes the list, as the other tools close their panel
        assertNull(editor.getSupportFragmentManager().findFragmentByTag(FragmentTextTemplate.TAG));
        tool(editor, "template");
        tool(editor, "font"); // the font panel takes the list's place, not hidden under it
        assertNull(editor.getSupportFragmentManager().findFragmentByTag(FragmentTextTemplate.TAG));
        assertTrue(editor.isFragmentShown(EditorTextTool.TAG_FONT));
        tool(editor, "font");
        tool(editor, "align"); // Hi's Align panel, set, is open when the template comes
        ((SeekBar) editor.findViewById(R.id.letter_seek_bar)).setProgress(90);
        editor.findViewById(R.id.btn_right_align).performClick();
        tool(editor, "recent");
        tool(editor, "template"); // the recent list gives way to the templates
        row(editor.findViewById(R.id.text_template_list), "YOUR TEXT / TEXT HERE").performClick();
        idle(100);
        assertFalse(editor.isFragmentShown(EditorTextTool.TAG_ALIGN)); // not left showing Hi's values for the new text
        assertEquals(3, editor.getPhotoView().getTextItemSize());
        assertNull(editor.getSupportFragmentManager().findFragmentByTag(FragmentTextTemplate.TAG)); // no list left over the canvas
        List<String> texts = drawn(editor);
        assertTrue(texts.toString(), texts.contains("YOUR TEXT") && texts.contains("TEXT HERE") && texts.contains("Hi"));
        assertTrue(FragmentTextTemplate.Companion.getTextIdList().contains("pair.json"));

        // the template's tilted text, selected, turns on from its tilt by its handle
        TextItem tilted = (TextItem) editor.getPhotoView().getSelectedItem();
        assertEquals(0, editor.getPhotoView().getItems().indexOf(tilted)); // the template's last text lies over the others
        assertEquals(2, editor.getPhotoView().getItems().indexOf(editor.getPhotoView().getTextItems().get(0))); // "Hi" under them
        assertFalse(tilted.isShadowEnabled()); // the template gave it none: the shadow tool gives it a visible one
        tool(editor, "shadow");
        assertTrue(tilted.isShadowEnabled() && Color.alpha(tilted.getShadowColor()) > 0);
        float tilt = tilted.getRotation();
        assertEquals(11.46f, tilt, 0.01f); // 0.2 radians
        int dp32 = DisplayUtils.dpToPx(editor, 32f);
        float[] handle = tilted.getRotateButtonPoint(dp32, dp32);
        float[] center = tilted.getCenter();
        float x = Math.round(handle[0] + dp32 / 2f) - center[0]; // the canvas reads whole pixels
        float y = Math.round(handle[1] + dp32 / 2f) - center[1];
        double a = Math.toRadians(5);
        touch(editor.getPhotoView(), MotionEvent.ACTION_DOWN, center[0] + x, center[1] + y);
        touch(editor.getPhotoView(), MotionEvent.ACTION_MOVE, center[0] + 10 * (float) (x * Math.cos(a) - y * Math.sin(a)),
                center[1] + 10 * (float) (x * Math.sin(a) + y * Math.cos(a))); // 5 degrees on, farther out to be exact
        assertEquals(5f, Math.abs(tilted.getRotation() - tilt), 0.5f);
        touch(editor.getPhotoView(), MotionEvent.ACTION_UP, center[0] + x, center[1] + y);
        save(editor, "TEXT HERE");
        assertTrue(recentTexts().contains("TEXT HERE"));

        // the template's fontless, blurred text, picked from the recent list, keeps its look
        TextItem item = addText(editor, "n");
        tool(editor, "recent");
        RecyclerView list = editor.findViewById(R.id.text_template_list);
        StandIn.await(() -> list.getAdapter() != null && list.getChildCount() > 1);
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("YOUR TEXT".equals(((TextItemView) list.getChildAt(i)).getTextItem().getText())) list.getChildAt(i).performClick();
        }
        assertEquals("YOUR TEXT", item.getText());
        assertEquals(Typeface.DEFAULT, item.getTypeface());
        assertEquals(3.5f, item.getShadowRadius(), 0.01f);
        tool(editor, "font"); // its Font panel's store, then Back: the text keeps the default font
        row(editor.findViewById(R.id.edit_font_list), "Pacifico");
        editor.findViewById(R.id.store_font_icon_click_button).performClick();
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        row(editor.findViewById(R.id.edit_font_list), "Pacifico");
        idle(500);
        assertEquals(Typeface.DEFAULT, item.getTypeface());
        tool(editor, "font");
        tool(editor, "template");
        editor.postEvent(3); // the text is let go: the text menu ends, its list with it
        assertNull(editor.getSupportFragmentManager().findFragmentByTag(FragmentTextTemplate.TAG));

        // a new collage's edit report counts none of this one's templates
        Robolectric.buildActivity(MainPageActivity.class).setup().get().findViewById(R.id.cvGrid).performClick();
        String report = EditStatsReport.create((byte) 1, new ShareInfo("p.jpg", 2), "", "").toString(); // act 1 leaves the share session as is
        assertTrue(report, report.contains("&text_id_count=0&"));
    }

    /** The texts of the history: a save stores a collage's texts in no fixed order. */
    static List<String> recentTexts() throws InterruptedException {
        List<TextStoreItem> texts = BuildersKt.runBlocking(Dispatchers.getUnconfined(),
                (scope, cont) -> TextTemplateViewModel.INSTANCE.getRecentTextItems(cont));
        List<String> all = new java.util.ArrayList<>();
        for (TextStoreItem item : texts) all.add(item.getText());
        return all;
    }

    /** Saves the collage and waits until text is in the history. */
    static void save(EditorActivity editor, String text) throws InterruptedException {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 10000, 10000);
        editor.findViewById(R.id.editor_save).performClick();
        for (int i = 0; i < 100 && (editor.isProcessing() || !recentTexts().contains(text)); i++) {
            idle(100);
            Thread.sleep(50);
        }
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the legacy layout lays any text out on one line
    public void savedTextsAreOfferedAgainWithTheirStyle() throws Exception {
        EditorActivity editor = EditorJobsTest.openEditor();
        String kept = "Kept\nhere";
        TextItem saved = addText(editor, kept);
        saved.setColor(Color.YELLOW);
        java.util.function.Supplier<Bitmap> screen = () -> {
            Bitmap pixels = Bitmap.createBitmap(editor.getPhotoView().getWidth(), editor.getPhotoView().getHeight(), Bitmap.Config.ARGB_8888);
            pixels.eraseColor(Color.WHITE);
            editor.getPhotoView().draw(new Canvas(pixels));
            return pixels;
        };
        Bitmap plain = screen.get();
        saved.setStrokeScale(0.1f);
        Bitmap stroked = screen.get();
        assertFalse("the stroke drawn", stroked.sameAs(plain));
        tool(editor, "shadow");
        Bitmap[] screens = new Bitmap[2]; // selected, then let go: the text's box shows the same pixels, not its shadow drawn twice over
        for (int i = 0; i < 2; i++) {
            saved.setSelected(i == 0);
            screens[i] = screen.get();
        }
        assertFalse("the shadow drawn", screens[0].sameAs(stroked));
        saved.setSelected(true);
        RectF box = new RectF(0, 0, saved.getItemWidth(), saved.getItemHeight());
        saved.getMatrix().mapRect(box);
        int inset = DisplayUtils.dpToPx(editor, 16f) + 1; // clear of the buttons on its corners and right side
        for (int x = Math.round(box.left) + inset; x < box.right - inset; x++) {
            for (int y = Math.round(box.top) + 1; y < box.bottom - 1; y++) {
                assertEquals(x + "," + y, Integer.toHexString(screens[1].getPixel(x, y)), Integer.toHexString(screens[0].getPixel(x, y)));
            }
        }
        tool(editor, "font"); // saved with its Font panel open
        save(editor, kept);
        assertTrue(recentTexts().contains(kept));
        Intent result = shadowOf(editor).getNextStartedActivity();
        Bitmap file = android.graphics.BitmapFactory.decodeFile(com.bravonex.app.cloud.share.newshare.ShareInfo.fromIntent(result).getPath());
        int[] px = new int[file.getWidth() * file.getHeight()];
        file.getPixels(px, 0, file.getWidth(), 0, 0, file.getWidth(), file.getHeight());
        assertTrue(java.util.Arrays.stream(px).anyMatch(p -> Color.red(p) > 200 && Color.green(p) > 200 && Color.blue(p) < 100)); // the yellow text, in the save
        shadowOf(editor).receiveResult(result, Activity.RESULT_CANCELED, null); // Back from the result page
        assertFalse(editor.isFragmentShown(EditorTextTool.TAG_FONT)); // the text let go takes its menu and panel along
        assertNotNull(editor.findViewById(R.id.editor_menu).findViewWithTag("text"));
        TextItem item = addText(editor, "new");
        drawn(editor); // its wrap handle dragged 200 px wider first
        touch(editor.getPhotoView(), MotionEvent.ACTION_DOWN, Math.round(item.getPoints()[6]), Math.round(item.getPoints()[7]));
        touch(editor.getPhotoView(), MotionEvent.ACTION_MOVE, Math.round(item.getPoints()[6]) + 200, Math.round(item.getPoints()[7]));
        touch(editor.getPhotoView(), MotionEvent.ACTION_UP, Math.round(item.getPoints()[6]) + 200, Math.round(item.getPoints()[7]));
        tool(editor, "recent");
        RecyclerView list = editor.findViewById(R.id.text_template_list);
        StandIn.await(() -> list.getAdapter() != null && list.getChildCount() > 0);
        TextItem shown = ((TextItemView) list.getChildAt(0)).getTextItem();
        assertEquals(0f, shown.getTranslateX(), 0f); // drawn in its row, not at its canvas place
        assertEquals(0f, shown.getTranslateY(), 0f);
        assertEquals("Kepthere", shown.getText()); // its row previews the text on one line
        list.getChildAt(0).performClick();
        assertEquals(kept, item.getText());
        assertEquals(Color.YELLOW, item.getColor());
        assertEquals(0.1f, item.getStrokeScale(), 0.001f);
        int width = item.getItemWidth(); // its wrap handle widens it from the width the recent text gave it, not the dragged one
        dragWrapHandle(editor, item, 40, 0);
        assertEquals(width + 40, item.getItemWidth(), 2f);

        // a text typed wider than the canvas wraps there, yet its recent row previews one shortened line
        editor.onBackPressed();
        String wide = "A long text typed wider than the canvas it is put on";
        assertTrue(addText(editor, wide).isWrapEnabled());
        save(editor, wide);
        TextItem n = addText(editor, "n");
        tool(editor, "recent");
        RecyclerView again = editor.findViewById(R.id.text_template_list);
        StandIn.await(() -> again.getAdapter() != null && again.getChildCount() > 1);
        TextItem preview = null;
        View row = null;
        for (int i = 0; i < again.getChildCount(); i++) {
            TextItem rowText = ((TextItemView) again.getChildAt(i)).getTextItem();
            if (rowText.getText().startsWith("A long")) {
                preview = rowText;
                row = again.getChildAt(i);
            }
        }
        assertTrue(preview.getText(), preview.getText().endsWith("...") && preview.getText().length() < wide.length() - 3);
        assertEquals(1, preview.mTextLayout.getLineCount());
        float[] centre = n.getCenter();
        row.performClick(); // picked for "n", the wide text keeps n's place: its middle, the point a text turns and scales about
        assertEquals(wide, n.getText());
        assertEquals(centre[0], n.getCenter()[0], 1f);
        assertEquals(centre[1], n.getCenter()[1], 1f);
        editor.onBackPressed();
        addText(editor, "n");
        tool(editor, "recent");

        EditorActivity turned = EditorJobsTest.screen.recreate().get(); // turned with the recent list open: no text is selected after
        StandIn.await(() -> !turned.isProcessing());
        assertNull(turned.getSupportFragmentManager().findFragmentByTag(FragmentTextTemplate.TAG)); // the list closes, not left dead
        addText(turned, "m");
        tool(turned, "recent");
        assertNull(EditorJobsTest.turnWhileAway().getSupportFragmentManager().findFragmentByTag(FragmentTextTemplate.TAG)); // and when turned while away
    }

    @Test
    public void aTextsSavedStateKeepsTheTextItWasSavedWith() {
        TextItem item = com.bravonex.app.watermark.TextItemFactoryKt.createTextItem(RuntimeEnvironment.getApplication(), "Hello", 400, 300);
        com.bravonex.app.release.model2.TextLayerParams saved = item.savedState;
        item.setText("Bye");
        assertEquals("Bye", item.getState().getEditName());
        assertEquals("Hello", saved.getEditName()); // was "Bye": every state was the live attributes
    }
}
