package com.bravonex.app.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.vending.billing.PlayBillingService;
import com.bravonex.app.MainPageActivity;
import com.bravonex.app.R;
import com.bravonex.app.cloud.share.ResultPageJobsTest;
import com.bravonex.app.cloud.share.newshare.ResultPageActivity;
import com.bravonex.app.cloud.share.newshare.ShareInfo;
import com.bravonex.app.iab.PurchaseChecks;
import com.bravonex.app.release.ImageEditorActivity;
import com.bravonex.app.release.EditorJobsTest;
import com.bravonex.app.release.PhotoSelectorActivity;
import com.bravonex.app.release.SavePath;
import com.bravonex.app.release.SettingActivity;
import com.bravonex.app.release.TestMediaStore;
import com.bravonex.app.resources.PurchaseStatusLiveData;
import com.bravonex.baselib.common.ExifUtils;
import com.bravonex.baselib.hlistview.HListView;
import com.bravonex.imagelib.filter.FilterGroupAdapter;
import com.bravonex.imagelib.filter.FilterLoaderViewModel;
import com.bravonex.imagelib.filter.FilterManager;
import com.bravonex.imagelib.resources.filter.FilterFileUtils;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;
import com.bravonex.imagelib.resources.filter.FilterResourceManager;
import java.util.function.BooleanSupplier;
import jp.co.cyberagent.android.gpuimage.GPUImageHighPassSkinSmoothingFilter;
import com.bravonex.imagelib.render.FilterRenderer;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import javax.imageio.ImageIO;
import jp.co.cyberagent.android.gpuimage.GPUImageColorComboFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageDissolveBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The single-photo editor's jobs: turn and save, filter with strength, crop to a box or a lasso. */
@RunWith(RobolectricTestRunner.class)
public class ImageEditorJobsTest {
    private Application app;
    private ImageEditorActivity editor;
    private File photo;
    private Intent edit;
    private ActivityController<ImageEditorActivity> opened;

    /** Main page edit card, the picker with one photo (200x100) picked, the editor it opens. */
    @Before
    public void openAPhoto() throws Exception {
        PurchaseChecks.fresh(); // the filter panel follows the purchase state, which runs a check
        app = RuntimeEnvironment.getApplication();
        TestMediaStore.install();
        photo = TestMediaStore.addImage(new File(Environment.getExternalStorageDirectory(), "DCIM"), "photo.png", 100);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PhotoSelectorActivity picker = EditorJobsTest.pick(EditorJobsTest.openPicker(R.id.cvEdit, PhotoSelectorActivity.class), 1);
        edit = shadowOf(picker).getNextStartedActivity();
        assertEquals(ImageEditorActivity.class.getName(), edit.getComponent().getClassName());
        opened = Robolectric.buildActivity(ImageEditorActivity.class, edit).setup();
        editor = opened.get();
    }

    @After
    public void endTheCheck() throws Exception {
        PurchaseChecks.settle();
        if (FilterResourceManager.getInstance().getItems() != null) { // the store's filter page test expects pack 9001 not downloaded
            new java.util.ArrayList<>(FilterResourceManager.getInstance().getItems()).stream().filter(g -> g.getId() == 9001)
                    .forEach(FilterResourceManager.getInstance()::removeAndDelete);
        }
    }

    /** The save opens the result page, the saved photo in its share info. */
    private File save() {
        editor.findViewById(R.id.apply_btn).performClick();
        Intent page = shadowOf(editor).getNextStartedActivity();
        assertEquals(ResultPageActivity.class.getName(), page.getComponent().getClassName());
        File saved = new File(ShareInfo.fromIntent(page).getPath());
        assertTrue(saved.length() > 0);
        return saved;
    }

    /** Reopens the editor on the photo made 200x100 black, its top half red, for checks of where its pixels go. */
    private void openARedTopPhoto() throws IOException {
        BufferedImage redTop = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics paint = redTop.getGraphics();
        paint.setColor(java.awt.Color.RED);
        paint.fillRect(0, 0, 200, 50);
        ImageIO.write(redTop, "png", photo);
        opened = Robolectric.buildActivity(ImageEditorActivity.class, edit).setup();
        editor = opened.get();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the legacy decoder makes up a photo for a missing file
    public void singlePhotoEditTurnsThePhotoAndSavesIt() throws IOException {
        openARedTopPhoto();
        editor.findViewById(R.id.image_editor_crop).performClick(); // turning ends an open crop
        editor.findViewById(R.id.image_editor_rotate).performClick();
        editor.findViewById(R.id.confirmBtn).performClick();
        editor = opened.recreate().get(); // a screen turn keeps the turned photo
        assertEquals(100, editor.getPhoto().getWidth());
        assertEquals(200, editor.getPhoto().getHeight());

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.start_setting_png).performClick(); // save as PNG
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        File saved = save();
        BitmapFactory.decodeFile(saved.getPath(), size);
        assertEquals(100, size.outWidth);
        assertEquals(200, size.outHeight);
        Bitmap turned = BitmapFactory.decodeFile(saved.getPath());
        assertEquals("turned right: its top on the right", Color.RED, turned.getPixel(75, 100));
        assertEquals(Color.BLACK, turned.getPixel(25, 100));
        assertTrue(saved.getName().endsWith(".png"));
        assertEquals("PNG", new String(Files.readAllBytes(saved.toPath()), 1, 3, StandardCharsets.US_ASCII));
        assertEquals(Uri.fromFile(saved), shadowOf(app).getBroadcastIntents().get(0).getData()); // to the gallery
        editor.findViewById(R.id.apply_btn).performClick(); // a second tap, queued behind the write
        assertNull(shadowOf(editor).getNextStartedActivity()); // one result page
        shadowOf(editor).receiveResult(new Intent(editor, ResultPageActivity.class), android.app.Activity.RESULT_CANCELED, null); // Back
        save(); // it saves again
        settings.findViewById(R.id.start_setting_png).performClick();
        shadowOf(editor).receiveResult(new Intent(editor, ResultPageActivity.class), android.app.Activity.RESULT_CANCELED, null);
        File file = new File(editor.getCacheDir(), "file");
        assertTrue(file.createNewFile());
        SavePath.setSavePath(editor, new File(file, "mine").getPath()); // a save folder that cannot be made
        editor.findViewById(R.id.apply_btn).performClick();
        assertNull(shadowOf(editor).getNextStartedActivity()); // no result page, but the collage editor's failed-save dialog
        assertEquals(editor.getString(R.string.editor_dialog_save_failed),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        Bundle state = new Bundle();
        opened.saveInstanceState(state);
        File cached = new File(editor.getCacheDir(), "image_editor_photo.png");
        assertTrue(cached.delete()); // the OS cleared the cache before the rebuild
        ActivityController<ImageEditorActivity> rebuilt = Robolectric.buildActivity(ImageEditorActivity.class, edit).setup(state);
        assertFalse(rebuilt.get().isFinishing()); // it reopens the original photo
        assertEquals(200, rebuilt.get().getPhoto().getWidth());
        rebuilt.saveInstanceState(new Bundle());
        rebuilt.get().finish();
        rebuilt.pause().stop().destroy();
        assertFalse(cached.exists()); // a closed editor leaves no cached photo
    }

    /** The result page's try-again closes it, and the editor hands the main page the edit card's try-again. */
    @Test
    public void tryAgainOnTheResultPageOpensTheEditCardAgain() {
        editor.findViewById(R.id.apply_btn).performClick();
        Intent intent = shadowOf(editor).getNextStartedActivity();
        ResultPageActivity page = ResultPageJobsTest.openResultPage(intent);
        page.findViewById(R.id.try_again_btn).performClick();
        shadowOf(editor).receiveResult(intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        Intent main = shadowOf(editor).getNextStartedActivity();
        assertEquals(MainPageActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(5, main.getByteExtra("try_again_fun", (byte) 0));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void aBigPhotoIsEditedAndSavedAtTheFirstSaveLengthOfTheSettings() throws IOException {
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(4000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ActivityController<ImageEditorActivity> big = Robolectric.buildActivity(ImageEditorActivity.class, edit).setup();
        assertEquals(1660, big.get().getPhoto().getWidth());
        big.get().findViewById(R.id.image_editor_crop).performClick();
        big.get().findViewById(R.id.confirmBtn).performClick();
        assertEquals(1328, big.recreate().get().getPhoto().getWidth()); // a screen turn keeps the cut photo's size
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.start_setting_max_res).performClick();
        editor = Robolectric.buildActivity(ImageEditorActivity.class, edit).setup().get();
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(save().getPath(), size);
        assertEquals(2048, size.outWidth);
        assertEquals(1024, size.outHeight);
        settings.findViewById(R.id.start_setting_max_res).performClick();
    }

    @Test
    public void aPortraitShotOpensUpright() throws IOException {
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifUtils.setExifOrientation(photo, 6); // a camera's portrait shot: landscape pixels, turned by the tag
        editor = Robolectric.buildActivity(ImageEditorActivity.class, edit).setup().get();
        Bitmap shown = editor.getPhoto();
        assertEquals(100, shown.getWidth());
        assertEquals(200, shown.getHeight());
        assertTrue("a plain photo saves as JPEG", save().getName().endsWith(".jpg"));
    }

    @Test
    public void aFilterOfAGroupWithItsStrengthGoesToTheCanvasAndTheSavedPhoto() throws InterruptedException {
        editor.findViewById(R.id.image_editor_crop).performClick(); // the filters end an open crop
        editor.findViewById(R.id.image_editor_filter).performClick();
        HListView groups = editor.getGroupStrip();
        ((ViewGroup) groups.getChildAt(0)).getChildAt(0).performClick(); // the first group: bluebell

        HListView filters = find(editor.getFilterPanel(), HListView.class);
        filters.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        filters.layout(0, 0, 480, 100); // a few filters wide
        View tapped = ((ViewGroup) filters.getChildAt(0)).getChildAt(2);
        int ground = ((android.graphics.drawable.GradientDrawable) ((View) filters.getParent()).getBackground()).getColor().getDefaultColor();
        for (int i = 0; i < ((ViewGroup) filters.getChildAt(0)).getChildCount(); i++) { // each filter's icon and name show on the strip's ground
            View filter = ((ViewGroup) filters.getChildAt(0)).getChildAt(i);
            android.graphics.drawable.Drawable icon = ((ImageView) filter.findViewById(R.id.filter_icon)).getDrawable();
            assertTrue(i + "", !(icon instanceof android.graphics.drawable.GradientDrawable) || ((android.graphics.drawable.GradientDrawable) icon).getColor().getDefaultColor() != ground);
            assertTrue(i + "", androidx.core.graphics.ColorUtils.calculateContrast(((TextView) filter.findViewById(R.id.name)).getCurrentTextColor(), ground) >= 3);
        }
        tapped.performClick(); // its second filter
        assertEquals(121, FilterManager.INSTANCE.getGroupInfo().getSelFilterInfo().getCategory());
        assertTrue(FilterManager.INSTANCE.hasActiveFilter());

        ((SeekBar) editor.getFilterPanel().findViewById(R.id.photocolor_seek_bar)).setProgress(40);
        assertEquals(40, FilterManager.INSTANCE.getAlphaBlend());

        FilterRenderer renderer = FilterHelper.createCurrentFilter(app);
        List<GPUImageFilter> chain = renderer.getProvider().createFilters(editor.getPhoto());
        assertTrue(chain.get(0) instanceof GPUImageColorComboFilter);
        assertTrue(chain.get(1) instanceof GPUImageDissolveBlendFilter); // 40% strength: mixed with the photo
        ImageView canvas = editor.findViewById(R.id.image_editor_canvas);
        assertSame(editor.getShownPhoto(), ((BitmapDrawable) canvas.getDrawable()).getBitmap());
        save();
        for (int frame = 0; frame < 60; frame++) { // the strip's smooth scroll runs to its end
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            filters.computeScroll();
        }
        assertTrue("the tapped filter still shows", tapped.getRight() > filters.getScrollX());
        ((ViewGroup) filters.getChildAt(0)).getChildAt(9).performClick(); // a filter further along the strip
        editor.getFilterPanel().findViewById(R.id.btn_up).performClick(); // back to the groups
        FilterGroupAdapter adapter = (FilterGroupAdapter) groups.getAdapter();
        View group = ((ViewGroup) groups.getChildAt(0)).getChildAt(adapter.indexOf(FilterManager.INSTANCE.getGroupInfo()));
        group.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        group.layout(0, 0, group.getMeasuredWidth(), group.getMeasuredHeight());
        View groupIcon = group.findViewById(R.id.icon); // the picked group's mark (its icon's ground) shows round the icon drawn
        assertTrue(((View) groupIcon.getParent()).getBackground() instanceof android.graphics.drawable.ColorDrawable);
        assertTrue(groupIcon.getWidth() - groupIcon.getPaddingLeft() - groupIcon.getPaddingRight() < ((View) groupIcon.getParent()).getWidth());
        waitFor(() -> adapter.getCount() > 9); // the server's packs join the groups, ahead of bluebell
        for (int i = 0; i < ((ViewGroup) groups.getChildAt(0)).getChildCount(); i++) { // each group's name reads on its ground
            TextView name = ((ViewGroup) groups.getChildAt(0)).getChildAt(i).findViewById(R.id.name);
            assertTrue(name.getText() + "", androidx.core.graphics.ColorUtils.calculateContrast(name.getCurrentTextColor(),
                    ((android.graphics.drawable.ColorDrawable) name.getBackground()).getColor()) >= 3);
        }
        click(groups, adapter.indexOf(FilterManager.INSTANCE.getGroupInfo())); // the same group again
        filters.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        filters.layout(0, 0, 480, 100);
        View picked = ((ViewGroup) filters.getChildAt(0)).getChildAt(9);
        assertTrue("the strip opens at the picked filter", picked.getLeft() >= filters.getScrollX() && picked.getRight() <= filters.getScrollX() + 480);
        editor = opened.recreate().get(); // a screen turn keeps the filter
        assertTrue(FilterManager.INSTANCE.hasActiveFilter());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the cut's pixels
    public void cropBoxCutsThePhoto() throws IOException {
        openARedTopPhoto();
        editor.findViewById(R.id.image_editor_crop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View crop = editor.getCropView();
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = crop.getWidth() / 2f; // one finger in the box, a second 30 px right, then the first lifts
        at[1].x = at[0].x + 30;
        at[0].y = at[1].y = crop.getHeight() / 2f;
        crop.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0].x, at[0].y, 0));
        crop.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, fingers, at, 0, 0, 1f, 1f, 0, 0, 0, 0));
        crop.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP, 2, fingers, at, 0, 0, 1f, 1f, 0, 0, 0, 0));
        crop.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, at[1].x, at[1].y, 0)); // the finger that stays, not moved
        crop.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[1].x, at[1].y, 0));
        Rect box = editor.getCropView().overlay.toRect(); // starts a tenth in from each side; the lift made no jump
        assertEquals(new Rect(20, 10, 180, 90), box);
        for (int side = -1; side <= 1; side += 2) { // the left edge pulled past the photo's, then the right
            Rect on = editor.getCropView().overlay.cropRect;
            float x = side < 0 ? on.left : on.right;
            crop.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, on.centerY(), 0));
            crop.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + side * 100, on.centerY(), 0));
            crop.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + side * 100, on.centerY(), 0));
        }
        assertEquals(new Rect(0, 10, 200, 90), editor.getCropView().overlay.toRect()); // each edge reaches the photo's
        editor.findViewById(R.id.confirmBtn).performClick();
        assertEquals(200, editor.getPhoto().getWidth());
        assertEquals(80, editor.getPhoto().getHeight());
        assertEquals("cut from the box's top, 10 px down", Color.BLACK, editor.getPhoto().getPixel(100, 45));
        assertEquals(Color.RED, editor.getPhoto().getPixel(100, 35));
        editor.findViewById(R.id.apply_btn).performClick(); // a double tap's second tap lands on Save, shown in its place
        assertNull(shadowOf(editor).getNextStartedActivity()); // no result page
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty()); // nothing saved to the gallery
        for (int tool : new int[] {R.id.image_editor_crop, R.id.image_editor_free_crop}) { // Back ends an open box or lasso
            editor.findViewById(tool).performClick();
            editor.onBackPressed();
            assertTrue(editor.getCropView() == null && editor.getFreeCropView() == null && !editor.isFinishing());
        }
        editor.findViewById(R.id.image_editor_filter).performClick();
        ((ViewGroup) editor.getGroupStrip().getChildAt(0)).getChildAt(0).performClick(); // a group's filter list
        editor.onBackPressed();
        assertSame(editor.findViewById(R.id.image_editor_panel), editor.getGroupStrip().getParent()); // back to the groups
        assertFalse(editor.isFinishing());
        assertEquals(200, editor.getPhoto().getWidth()); // the crop kept
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getDoubleTapTimeout()));
        save(); // a tap on Save once a double tap's time has passed saves
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the cut's pixels
    public void lassoCutsThePhoto() throws IOException {
        openARedTopPhoto();
        editor.findViewById(R.id.image_editor_filter).performClick(); // the group strip opens under the stage
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the photo keeps room over the strip", editor.findViewById(R.id.image_editor_stage).getHeight() > 0);
        editor.findViewById(R.id.image_editor_free_crop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View lasso = editor.getFreeCropView();
        assertEquals(editor.findViewById(R.id.image_editor_stage).getHeight(), lasso.getHeight()); // the lasso fills the grown stage
        float w = lasso.getLayoutParams().width;
        float h = lasso.getLayoutParams().height;
        float scale = Math.min(w / 200, h / 100); // the photo is fitted in the view and centred
        float left = (w - scale * 200) / 2;
        float top = (h - scale * 100) / 2;
        float[][] loop = {{40, 20}, {120, 20}, {120, 60}, {40, 60}, {40, 25}, {40, 25}}; // closes near its start, lifted there
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < loop.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == loop.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            lasso.onTouchEvent(MotionEvent.obtain(t, t + i, action, left + loop[i][0] * scale, top + loop[i][1] * scale, 0));
        }
        editor.findViewById(R.id.confirmBtn).performClick();
        assertEquals(80, editor.getPhoto().getWidth());
        assertEquals(40, editor.getPhoto().getHeight());
        assertEquals("cut from the loop's corner (40, 20)", Color.BLACK, editor.getPhoto().getPixel(40, 35));
        assertEquals(Color.RED, editor.getPhoto().getPixel(40, 25));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getDoubleTapTimeout())); // not the confirm's second tap
        assertTrue("the cut-away outside stays transparent", save().getName().endsWith(".png"));
        try (FileOutputStream out = new FileOutputStream(photo)) { // a camera photo, shown at 1660x830
            Bitmap.createBitmap(4000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        editor = Robolectric.buildActivity(ImageEditorActivity.class, edit).setup().get();
        editor.findViewById(R.id.image_editor_filter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.image_editor_free_crop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        lasso = editor.getFreeCropView();
        scale = Math.min(lasso.getLayoutParams().width / 200f, lasso.getLayoutParams().height / 100f); // fitted, in 200x100 units
        left = (lasso.getLayoutParams().width - scale * 200) / 2;
        top = (lasso.getLayoutParams().height - scale * 100) / 2;
        for (int i = 0; i < 4; i++) { // a tap, the finger moving 2 screen px, clears the selection
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            lasso.onTouchEvent(MotionEvent.obtain(t, t + i, action, left + 80 * scale + Math.min(i, 2), top + 40 * scale + Math.min(i, 2), 0));
        }
        editor.findViewById(R.id.confirmBtn).performClick();
        assertEquals(1660, editor.getPhoto().getWidth()); // left whole, not cut to a speck
        editor.findViewById(R.id.image_editor_free_crop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        lasso = editor.getFreeCropView();
        for (int i = 0; i < loop.length; i++) { // the same loop, its end 15 screen px below its start
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == loop.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float y = i >= loop.length - 2 ? loop[0][1] * scale + 15 : loop[i][1] * scale;
            lasso.onTouchEvent(MotionEvent.obtain(t, t + i, action, left + loop[i][0] * scale, top + y, 0));
        }
        editor.findViewById(R.id.confirmBtn).performClick();
        assertEquals(664, editor.getPhoto().getWidth()); // closed and cut, not left at 1660
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void click(HListView list, int position) {
        ((ViewGroup) list.getChildAt(0)).getChildAt(position).performClick();
    }

    @Test
    public void aPackFromTheServerIsDownloadedJoinsTheGroupsAndItsFilterApplies() throws InterruptedException {
        editor.findViewById(R.id.image_editor_filter).performClick();
        HListView groups = editor.getGroupStrip();
        FilterGroupAdapter adapter = (FilterGroupAdapter) groups.getAdapter();
        waitFor(() -> adapter.findGroupById(9001) != null); // the server's pack joins the built-in groups
        FilterGroupInfo pack = adapter.findGroupById(9001);
        assertTrue(adapter.getCount() > 9);
        click(groups, adapter.indexOf(FilterResourceManager.getInstance().getFilterGroups()[0])); // a built-in group's filter, picked first
        click(find(editor.getFilterPanel(), HListView.class), 1);

        click(groups, adapter.indexOf(pack)); // not on the device: its detail dialog offers the download
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment detail = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("filterGroupDetailDialog");
        assertEquals(View.GONE, detail.getDialog().findViewById(android.R.id.message).getVisibility()); // a free pack: no price
        LiveData<?> loaded = new ViewModelProvider(editor).get(FilterLoaderViewModel.class).getFilterLiveData();
        Object before = loaded.getValue();
        assertTrue(new File(new File(FilterFileUtils.getGroupDir(pack.packageName, pack.versionCode)).getParent(), pack.packageName)
                .mkdirs()); // a folder where the pack's archive is to be written: the first download fails (and removes it)
        ((AlertDialog) detail.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View retry = ShadowDialog.getLatestDialog().findViewById(R.id.download_refresh);
        waitFor(retry::isShown); // the download dialog's failed state: its retry button and title
        assertEquals(app.getString(R.string.photo_deliaf_daolnwod_esab),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        retry.performClick();
        waitFor(() -> loaded.getValue() != before); // the download's end reloads the groups
        assertTrue(FilterResourceManager.getInstance().isDownloaded(pack));
        editor.findViewById(R.id.image_editor_rotate).performClick();
        assertNotNull("the turned photo is drawn with the filter picked before the download", FilterHelper.createCurrentFilter(app));

        click(groups, adapter.indexOf(adapter.findGroupById(9001)));
        click(find(editor.getFilterPanel(), HListView.class), 1); // the pack's first filter: skin smoothing
        List<GPUImageFilter> chain = FilterHelper.createCurrentFilter(app).getProvider().createFilters(editor.getPhoto());
        assertTrue(chain.get(0) instanceof GPUImageHighPassSkinSmoothingFilter);
        com.bravonex.app.resources.ResourceUtils.deleteResource(FilterResourceManager.getInstance().getItems().stream()
                .filter(g -> g.getId() == 9001).findFirst().get()); // My items' Remove deletes the pack's files
        waitFor(() -> !FilterResourceManager.getInstance().isDownloaded(pack));

        FilterGroupInfo paid = adapter.findGroupById(9002); // a paid pack: an unpaid user's install opens the store
        click(groups, adapter.indexOf(paid));
        shadowOf(Looper.getMainLooper()).idle();
        detail = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("filterGroupDetailDialog");
        ((AlertDialog) detail.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(editor).getNextStartedActivity().getIntExtra("tab", -1)); // the store's filter page
        assertFalse(FilterResourceManager.getInstance().isDownloaded(paid));
    }

    /** A paid pack bought on Play: the strip shows its download badge, not the crown, and its install downloads it. */
    @Test
    public void aBoughtPaidPackShowsTheDownloadBadgeAndDownloads() throws Exception {
        String sku = "com.bravonex.filter.neonpro";
        PlayBillingService.putProduct("inapp", sku, "$1.99", 1_990_000L, null);
        PlayBillingService.setPurchase("inapp", sku, System.currentTimeMillis(), false);
        try {
            editor.findViewById(R.id.image_editor_filter).performClick();
            HListView groups = editor.getGroupStrip();
            FilterGroupAdapter adapter = (FilterGroupAdapter) groups.getAdapter();
            waitFor(() -> adapter.findGroupById(9002) != null && shadowOf(((ImageView) ((ViewGroup) groups.getChildAt(0))
                    .getChildAt(adapter.indexOf(adapter.findGroupById(9002))).findViewById(R.id.slidingmenu_right_bottom_icon))
                    .getDrawable()).getCreatedFromResId() == R.drawable.photo_s_daolnwod_noci); // the download badge
            FilterGroupInfo paid = adapter.findGroupById(9002);
            click(groups, adapter.indexOf(paid));
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment detail = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("filterGroupDetailDialog");
            ((AlertDialog) detail.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> FilterResourceManager.getInstance().isDownloaded(paid));
            assertNull(shadowOf(editor).getNextStartedActivity()); // not the store
            FilterResourceManager.getInstance().removeAndDelete(paid);
            FilterFileUtils.deleteGroup(paid); // the tests after this one expect it not downloaded
        } finally {
            PlayBillingService.reset(); // and the purchase state forgets the pack for later tests
            PurchaseStatusLiveData.getInstance().checkPurchase("test");
            waitFor(() -> !PurchaseStatusLiveData.getInstance().getPurchaseState().isPurchased(sku));
        }
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // drawPath(null) throws only on the native canvas
    public void aClosedLassoCutsWithItsOutlineAndSoftEdge() {
        com.bravonex.imagelib.freecrop.PathCropTool lasso = new com.bravonex.imagelib.freecrop.PathCropTool(
                RuntimeEnvironment.getApplication(), Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), 100, 100);
        lasso.onTouchDown(10, 10);
        lasso.onTouchMove(90, 10, 0, 0);
        lasso.onTouchMove(90, 90, 0, 0);
        lasso.onTouchMove(10, 90, 0, 0);
        lasso.onTouchMove(12, 12, 0, 0);
        assertTrue(lasso.onTouchUp(12, 12));
        assertNotNull(lasso.cropBitmap(true, true)); // the outline and blur drew a null path
    }
}
