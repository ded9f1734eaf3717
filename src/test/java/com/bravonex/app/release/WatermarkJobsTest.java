package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.AppStart;
import com.bravonex.app.MainPageActivity;
import com.bravonex.app.R;
import com.bravonex.app.watermark.model.WaterMarkNameItem;
import com.bravonex.app.watermark.model.WaterMarkSocialItem;
import com.bravonex.app.watermark.ui.FragmentWatermark;
import com.bravonex.testing.StandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;

/** The editor's watermark tool, from the app's start through the picker into the editor. */
@RunWith(RobolectricTestRunner.class)
public class WatermarkJobsTest {

    /** A saved watermark comes back on the next collage: the next test's starts without one. */
    @After
    public void forgetSavedWatermarks() {
        ParcelCopier.saveWatermarkItems(null);
        // the handle's slot forgets its text
        com.bravonex.app.watermark.data.WatermarkRepository.INSTANCE.saveSocialAttrib(4009, new com.bravonex.app.release.model2.TextLayerParams());
        com.bravonex.app.watermark.data.WatermarkRepository.INSTANCE.copySocialItems().forEach(item -> item.setName(item.getId() == 4009 ? "" : item.getName()));
    }

    static RecyclerView grid(FragmentWatermark tool) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = tool.getView().findViewById(R.id.watermarks);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** The editor's menu opens its watermark tool. */
    static FragmentWatermark openTool(EditorActivity editor) {
        editor.findViewById(R.id.editor_menu).findViewWithTag("watermark").performClick();
        return (FragmentWatermark) editor.getSupportFragmentManager().findFragmentByTag(FragmentWatermark.TAG);
    }

    /** Opens the tool's tab (names or logos) and chooses its first slot. */
    static void chooseFirst(FragmentWatermark tool, int tab) {
        tool.getView().findViewById(tab).performClick();
        grid(tool).findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Deletes the slot at position (the delete mark, the slot, Done), then taps the cleared slot. */
    static void clearSlotAndTapIt(FragmentWatermark tool, int position) {
        tool.getView().findViewById(R.id.wmDelete).performClick();
        grid(tool).findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tool.getView().findViewById(R.id.wmDeleteDone).performClick();
        grid(tool).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Types text into the text box the tool asks with, and confirms it. */
    static void type(EditorActivity editor, String text) throws Exception {
        PickerScreens.waitFor(() -> editor.getSupportFragmentManager().findFragmentByTag(FragmentTextEditNew.getTAG()) != null);
        View box = editor.getSupportFragmentManager().findFragmentByTag(FragmentTextEditNew.getTAG()).getView();
        ((TextView) box.findViewById(R.id.edit_text)).setText(text);
        box.findViewById(R.id.btn_confirm).performClick();
    }

    /** The names tab's first slot added to the photo (typed as "Ann" if the slot asks): the photo, holding that one watermark. */
    static PhotoView addName(EditorActivity editor) throws Exception {
        chooseFirst(openTool(editor), R.id.wmName);
        if (editor.getSupportFragmentManager().findFragmentByTag(FragmentTextEditNew.getTAG()) != null) {
            type(editor, "Ann"); // a slot still holding an earlier name is added without asking
        }
        PhotoView photo = editor.getPhotoView();
        PickerScreens.waitFor(() -> photo.getItemsCount(Mode.Failed.INSTANCE) == 1);
        return photo;
    }

    /** Draws the photo, which places its items' buttons. */
    private static void draw(PhotoView photo) {
        photo.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(Math.max(1, photo.getWidth()), Math.max(1, photo.getHeight()), android.graphics.Bitmap.Config.ARGB_8888)));
    }

    /** A tap on a 32 px item button whose top left corner is at. */
    private static void tap(PhotoView photo, float[] at) {
        photo.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, at[0] + 16, at[1] + 16, 0));
        photo.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, at[0] + 16, at[1] + 16, 0));
    }

    @Test
    public void unpaidUserIsAskedToUpgradeForALockedName() throws Exception {
        EditorActivity editor = EditorJobsTest.openEditor();
        FragmentWatermark tool = openTool(editor);
        assertNotNull(tool);
        RecyclerView handles = grid(tool);
        assertEquals("the social handles show first", 11, handles.getAdapter().getItemCount());
        java.util.List<Integer> free = new java.util.ArrayList<>(); // the handles shown without the premium badge
        for (int i = 0; i < 11; i++) {
            if (handles.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.wmPremium).getVisibility() != View.VISIBLE) {
                free.add(((com.bravonex.app.watermark.ui.WaterMarkAdapter) handles.getAdapter()).getItem(i).getId());
            }
        }
        assertEquals(java.util.Arrays.asList(4009, 4010, 4011, 4004, 4008), free);

        tool.getView().findViewById(R.id.wmName).performClick();
        RecyclerView names = grid(tool);
        assertEquals(10, names.getAdapter().getItemCount());
        names.findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // name 2002 is beyond the free names: with the rating offer off (no remote switch) the store dialog asks
        assertNotNull(tool.getChildFragmentManager().findFragmentByTag("GoToPGPlay"));
        assertNull(tool.getChildFragmentManager().findFragmentByTag("PremiumDlgFragment"));

        // with the rating offer's switch (premiumplan/rate_premium) on, the rating guide asks instead
        com.bravonex.baselib.cloudconfig.CloudConfigProvider config = new com.bravonex.app.common.CommonLibraryImpl();
        com.bravonex.baselib.cloudconfig.CloudConfigDelegate.INSTANCE.setDelegate((com.bravonex.baselib.cloudconfig.CloudConfigProvider) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{com.bravonex.baselib.cloudconfig.CloudConfigProvider.class},
                (proxy, method, args) -> args != null && "rate_premium".equals(args[2]) ? Integer.valueOf(1) : method.invoke(config, args)));
        names.findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(tool.getChildFragmentManager().findFragmentByTag("PremiumDlgFragment"));
    }

    @Test
    public void aFreeNameIsTypedAddedToThePhotoKeptInItsSlotAndEdited() throws Exception {
        EditorActivity editor = EditorJobsTest.openEditor();
        FragmentWatermark tool = openTool(editor);
        chooseFirst(tool, R.id.wmName);

        type(editor, "Ann");
        PickerScreens.waitFor(() -> editor.getPhotoView().getItemsCount(Mode.Failed.INSTANCE) == 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(editor.findViewById(R.id.editor_menu).findViewWithTag("watermark")); // the text menu did not take over
        TextView slot = grid(tool).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.wmText);
        assertTrue(slot.getText().toString().startsWith("Ann"));

        // the name's edit button on the photo: its text is edited, in the slot too
        WaterMarkNameItem name = (WaterMarkNameItem) editor.getPhotoView().getWaterMarkItems().get(0);
        assertEquals("a new name has no outline (its style's stroke is off)", 0f, name.getStrokeWidth(), 0f);
        String suffix = name.getText().substring("Ann".length()); // the slot's own, kept through an edit
        editor.postEvent(1, name);
        PickerScreens.waitFor(() -> editor.getSupportFragmentManager().findFragmentByTag(FragmentTextEditNew.getTAG()) != null);
        TextView box = editor.getSupportFragmentManager().findFragmentByTag(FragmentTextEditNew.getTAG()).getView().findViewById(R.id.edit_text);
        assertEquals("Ann", box.getText().toString()); // the name alone is edited
        type(editor, "Bo");
        PickerScreens.waitFor(() -> name.getText().equals("Bo" + suffix));
        slot = grid(tool).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.wmText);
        assertTrue(slot.getText().toString().startsWith("Bo"));
        String shown = slot.getText().toString();

        // after a save the names tab reads its slots back: the edited name, its suffix once
        com.bravonex.app.cloud.share.ResultPageJobsTest.save(editor);
        tool.getView().findViewById(R.id.wmSocial).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tool.getView().findViewById(R.id.wmName).performClick();
        slot = grid(tool).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.wmText);
        assertEquals(shown, slot.getText().toString());

        // the name picked on the photo while a text's menu shows: the text menu ends, whose font and stroke are not a name's
        TextJobsTest.addText(editor, "Hi");
        draw(editor.getPhotoView());
        float[] corner = name.getPoints(); // just inside the name's top left corner, clear of the text in the middle
        StickerJobsTest.touch(editor.getPhotoView(), android.view.MotionEvent.ACTION_DOWN, corner[0] + 4, corner[1] + 4);
        StickerJobsTest.touch(editor.getPhotoView(), android.view.MotionEvent.ACTION_UP, corner[0] + 4, corner[1] + 4);
        assertTrue(editor.getPhotoView().getSelectedItem() == name);
        assertNull(editor.findViewById(R.id.editor_menu).findViewWithTag("font")); // the main menu again, the name its own edit button
        // the main menu's edit on the selected name: the name's own box too, its suffix kept
        editor.findViewById(R.id.editor_menu).findViewWithTag("edit").performClick();
        PickerScreens.waitFor(() -> editor.getSupportFragmentManager().findFragmentByTag(FragmentTextEditNew.getTAG()) != null);
        box = editor.getSupportFragmentManager().findFragmentByTag(FragmentTextEditNew.getTAG()).getView().findViewById(R.id.edit_text);
        assertEquals("Bo", box.getText().toString());
        type(editor, "Di");
        PickerScreens.waitFor(() -> name.getText().equals("Di" + suffix) && "Di".equals(name.getWatermarkName()));
        // a drag where the text's wrap handle was: the name, drawn with no such handle, keeps its width
        android.graphics.RectF handle = new android.graphics.RectF((android.graphics.RectF) org.robolectric.util.ReflectionHelpers.getField(editor.getPhotoView(), "mTextRrec"));
        draw(editor.getPhotoView());
        StickerJobsTest.touch(editor.getPhotoView(), android.view.MotionEvent.ACTION_DOWN, handle.centerX(), handle.centerY());
        StickerJobsTest.touch(editor.getPhotoView(), android.view.MotionEvent.ACTION_MOVE, handle.centerX() - 100, handle.centerY());
        StickerJobsTest.touch(editor.getPhotoView(), android.view.MotionEvent.ACTION_UP, handle.centerX() - 100, handle.centerY());
        assertEquals(0f, name.wrapWidth, 0f);

        // the name the save kept comes back on the next collage: edited there, its slot holds the new name
        EditorActivity next = EditorJobsTest.openEditor();
        shadowOf(Looper.getMainLooper()).idle();
        WaterMarkNameItem back = (WaterMarkNameItem) next.getPhotoView().getWaterMarkItems().get(0);
        next.postEvent(1, back);
        type(next, "Cy");
        PickerScreens.waitFor(() -> "Cy".equals(back.getWatermarkName()));
        shadowOf(Looper.getMainLooper()).idle();
        FragmentWatermark again = openTool(next);
        again.getView().findViewById(R.id.wmName).performClick();
        slot = grid(again).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.wmText);
        assertTrue(slot.getText().toString(), slot.getText().toString().startsWith("Cy"));
        // the slot, holding that name, tapped again: the name it adds is placed as a typed one is, not at the canvas's corner
        grid(again).findViewHolderForAdapterPosition(0).itemView.performClick();
        PickerScreens.waitFor(() -> next.getPhotoView().getItemsCount(Mode.Failed.INSTANCE) == 2);
        BaseItem added = (BaseItem) next.getPhotoView().getWaterMarkItems().get(1);
        added.updateMatrix();
        assertFalse(added.getPoints()[0] + "," + added.getPoints()[1], added.getPoints()[0] == 0f && added.getPoints()[1] == 0f);

        // a paid user's name past the first two, deleted from its slot and typed into it again: the slot keeps the new name, and can be deleted again
        com.bravonex.app.iab.IabUtils.setPremiumRoleRules();
        grid(again).findViewHolderForAdapterPosition(2).itemView.performClick();
        type(next, "Ann");
        PickerScreens.waitFor(() -> again.getView().findViewById(R.id.wmDelete).getVisibility() == View.VISIBLE);
        clearSlotAndTapIt(again, 2);
        type(next, "Bob");
        PickerScreens.waitFor(() -> next.getPhotoView().getItemsCount(Mode.Failed.INSTANCE) == 4);
        again.getView().findViewById(R.id.wmSocial).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        again.getView().findViewById(R.id.wmName).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bob", com.bravonex.app.watermark.data.WatermarkRepository.INSTANCE.loadNameItems(false).get(2).getName());
        assertEquals(View.VISIBLE, again.getView().findViewById(R.id.wmDelete).getVisibility());
    }

    @Test
    public void tryAgainOfAWatermarkedPhotoOpensTheEditorWithTheTool() throws Exception {
        TestMediaStore.install();
        TestMediaStore.addImage(new File(Environment.getExternalStorageDirectory(), "DCIM"), "a.png", 100);
        ActivityController<? extends Activity> main = AppStart.start(AppStart.launcherIntent());
        main.newIntent(new Intent(main.get(), MainPageActivity.class).putExtra("try_again_fun", (byte) 22).putExtra("extra_open_watermark", true));
        Intent pick = shadowOf(main.get()).getNextStartedActivity();
        ImageSelectorBase picker = (ImageSelectorBase) Robolectric.buildActivity(PhotoSelectorActivity.class, pick).setup().get();
        PickerScreens.cell(picker, "tab_all", 0).performClick();
        Intent edit = shadowOf(picker).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), edit.getComponent().getClassName());
        ActivityController<EditorActivity> screen = Robolectric.buildActivity(EditorActivity.class, edit).setup();
        EditorActivity editor = screen.get();
        StandIn.await(() -> !editor.isProcessing());
        assertNotNull(editor.getSupportFragmentManager().findFragmentByTag(FragmentWatermark.TAG));
        // closed, the tool stays closed when the screen turns
        editor.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(editor.getSupportFragmentManager().findFragmentByTag(FragmentWatermark.TAG));
        EditorActivity turned = screen.recreate().get();
        StandIn.await(() -> !turned.isProcessing());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(turned.getSupportFragmentManager().findFragmentByTag(FragmentWatermark.TAG));
    }

    @Test
    public void theFreeLogoIsPickedFromTheGalleryAndAddedToThePhoto() throws Exception {
        EditorActivity editor = VideoGridJobTest.openVideoGrid(); // a video grid, whose music pick comes back to the editor too
        FragmentWatermark tool = openTool(editor);
        chooseFirst(tool, R.id.wmLogo);

        Intent gallery = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File logo = TestMediaStore.addImage(new File(Environment.getExternalStorageDirectory(), "DCIM"), "logo.png", 300);
        shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(logo)));
        PickerScreens.waitFor(() -> editor.getPhotoView().getItemsCount(Mode.Failed.INSTANCE) == 1);
        assertTrue(editor.getPhotoView().getWaterMarkItems().get(0) instanceof com.bravonex.app.watermark.model.WaterMarkLogoItem);
        // the slot keeps the saved logo: it can be deleted
        PickerScreens.waitFor(() -> tool.getView().findViewById(R.id.wmDelete).getVisibility() == View.VISIBLE);
        // deleted from its slot, then picked into it again: the slot keeps the new logo
        clearSlotAndTapIt(tool, 0);
        shadowOf(Looper.getMainLooper()).idle();
        gallery = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(logo)));
        PickerScreens.waitFor(() -> tool.getView().findViewById(R.id.wmLoadingLogo).getVisibility() == View.GONE);
        assertFalse(com.bravonex.app.watermark.data.WatermarkRepository.INSTANCE.loadLogoItems(false, new java.util.ArrayList<>()).get(0).getImagePath().isEmpty());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the legacy canvas cannot draw the item's buttons far off itself
    public void aLogoLetGoOffTheCanvasIsKeptWhereItCameBack() throws Exception {
        EditorActivity editor = EditorJobsTest.openEditor();
        chooseFirst(openTool(editor), R.id.wmLogo);
        Intent gallery = shadowOf(editor).getNextStartedActivityForResult().intent;
        File file = TestMediaStore.addImage(new File(Environment.getExternalStorageDirectory(), "DCIM"), "logo.png", 300, android.graphics.Color.RED);
        shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        PhotoView photo = editor.getPhotoView();
        PickerScreens.waitFor(() -> photo.getItemsCount(Mode.Failed.INSTANCE) == 1);
        com.bravonex.app.release.WatermarkItem logo = (com.bravonex.app.release.WatermarkItem) photo.getWaterMarkItems().get(0);
        draw(photo);
        float[] at = logo.getCenter().clone();
        StickerJobsTest.touch(photo, android.view.MotionEvent.ACTION_DOWN, at[0], at[1]);
        for (int x = 136; x >= -764; x -= 30) { // dragged off the left edge by the same frames wherever it was added (at random), each drawn: the first in which it counts off the canvas leaves a sliver of it on
            StickerJobsTest.touch(photo, android.view.MotionEvent.ACTION_MOVE, x, at[1]);
            draw(photo);
        }
        Thread.sleep(350); // a drag, not a tap
        StickerJobsTest.touch(photo, android.view.MotionEvent.ACTION_UP, -764, at[1]);
        draw(photo);
        // the layer params a save keeps (and the next collage places it by) hold the place it came back to
        assertEquals(logo.getCenterX(), logo.getListener().getOffsetX(), 0.5f);
        assertEquals(logo.getCenterY(), logo.getListener().getOffsetY(), 0.5f);

        // another ratio: the logo moves with the canvas, and so does the place a save keeps
        float[] was = {logo.getCenterX(), logo.getCenterY()};
        editor.openTool("ratio");
        ((android.view.ViewGroup) editor.findViewById(R.id.ratio_list)).findViewWithTag(7).performClick(); // 16:9
        GridJobsTest.waitForCanvas(editor);
        assertTrue(Math.abs(was[1] - logo.getCenterY()) > 10); // the canvas is shorter
        assertEquals(logo.getCenterY(), logo.getListener().getOffsetY(), 0.5f);
        assertEquals(logo.getCenterX(), logo.getListener().getOffsetX(), 0.5f);

        // saved as placed, by a paid user, then saved again as it came back, unmoved: each next collage shows the logo at the same share of its canvas, at its size
        com.bravonex.app.iab.IabUtils.setPremiumRoleRules();
        for (int round = 0; round < 2; round++) {
            float[] share = {logo.getCenterX() / logo.getCanvasWidth(), logo.getCenterY() / logo.getCanvasHeight(), logo.getScale()};
            android.graphics.Bitmap saved = android.graphics.BitmapFactory.decodeFile(com.bravonex.app.cloud.share.newshare.ShareInfo.fromIntent(com.bravonex.app.cloud.share.ResultPageJobsTest.save(editor)).getPath());
            int pixel = saved.getPixel(2, (int) ((logo.getCenterY() + logo.getItemHeight() / 2f) / logo.getCanvasHeight() * saved.getHeight())); // the logo's sliver back on the canvas's left edge, halfway down (centerY is its top edge unscaled; it scales about its middle)
            assertTrue(Integer.toHexString(pixel), android.graphics.Color.red(pixel) > 200 && android.graphics.Color.green(pixel) < 160 && android.graphics.Color.blue(pixel) < 160); // red, in the save
            shadowOf(editor).clearNextStartedActivities();
            editor = EditorJobsTest.edit(EditorJobsTest.pick(EditorJobsTest.openPicker(R.id.cvGrid, PhotoSelectorWithLayoutActivity.class), 2));
            shadowOf(Looper.getMainLooper()).idle();
            logo = (WatermarkItem) editor.getPhotoView().getWaterMarkItems().stream().filter(m -> m instanceof com.bravonex.app.watermark.model.WaterMarkLogoItem).findFirst().get();
            assertEquals(share[0] * logo.getCanvasWidth(), logo.getCenterX(), 1f);
            assertEquals(share[1] * logo.getCanvasHeight(), logo.getCenterY(), 1f);
            assertEquals(share[2], logo.getScale(), 0.01f);
        }
    }

    @Test
    public void aFreeHandleIsTypedAddedToThePhotoAndEdited() throws Exception {
        EditorActivity editor = EditorJobsTest.openEditor();
        FragmentWatermark tool = openTool(editor);
        grid(tool).findViewHolderForAdapterPosition(0).itemView.performClick(); // 4009, free
        type(editor, "@ann");
        PickerScreens.waitFor(() -> editor.getPhotoView().getItemsCount(Mode.Failed.INSTANCE) == 1);
        WaterMarkSocialItem handle = (WaterMarkSocialItem) editor.getPhotoView().getWaterMarkItems().get(0);
        assertEquals("@ann", handle.getLabelText());
        assertNotNull(handle.getSourceBitmap()); // its icon and text drawn
        Field text = WaterMarkSocialItem.class.getDeclaredField("delegateItem");
        text.setAccessible(true);
        assertEquals(TextTypefaceUtils.getInstance(editor).getTypefaceId("Pacifico"), ((TextItem) text.get(handle)).fontIndex); // the watermark factory's font, placed after any downloaded font

        editor.postEvent(1, handle); // its edit button: the new text replaces the old
        type(editor, "@bo");
        PickerScreens.waitFor(() -> "@bo".equals(handle.getLabelText()));
        assertEquals("@bo", handle.getText());

        PhotoView photo = editor.getPhotoView(); // still selected, its copy button: the copy, dragged down and enlarged, comes back there at its size
        assertTrue(photo.getSelectedItem() == handle);
        draw(photo);
        tap(photo, photo.getSelectedItem().getCopyButtonPoint(32, 32));
        PickerScreens.waitFor(() -> photo.getItemsCount(Mode.Failed.INSTANCE) == 2);
        WatermarkItem copy = (WatermarkItem) photo.getSelectedItem();
        assertTrue(copy != handle);
        copy.translate(0, 100);
        copy.setScale(1.5f);
        float[] at = {copy.getCenterX(), copy.getCenterY()};
        com.bravonex.app.cloud.share.ResultPageJobsTest.save(editor);
        EditorActivity next = EditorJobsTest.openEditor();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, next.getPhotoView().getItemsCount(Mode.Failed.INSTANCE));
        WatermarkItem back = (WatermarkItem) next.getPhotoView().getWaterMarkItems().get(1);
        assertEquals(at[0], back.getCenterX(), 1f);
        assertEquals(at[1], back.getCenterY(), 1f);
        assertEquals(1.5f, back.getScale(), 0.01f);
    }

    @Test
    public void anAddedNameIsRemovedWithItsDeleteButton() throws Exception {
        PhotoView photo = addName(EditorJobsTest.openEditor());
        BaseItem name = (BaseItem) photo.getWaterMarkItems().get(0);
        draw(photo);
        float[] m = name.getCenter().clone(); // first twisted 60 degrees by two fingers on it: it turns in place, under them
        StickerJobsTest.touch(photo, android.view.MotionEvent.ACTION_DOWN, m[0] + 10, m[1]);
        StickerJobsTest.twist(photo, android.view.MotionEvent.ACTION_POINTER_DOWN | 1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT, m, 0);
        for (int degrees : new int[] {0, 0, 10, 20, 30, 40, 50, 60}) { // the first two moves select the name and take the fingers' angle
            StickerJobsTest.twist(photo, android.view.MotionEvent.ACTION_MOVE, m, degrees);
            draw(photo);
        }
        Thread.sleep(350); // a twist, not a tap
        StickerJobsTest.twist(photo, android.view.MotionEvent.ACTION_POINTER_UP | 1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT, m, 60);
        StickerJobsTest.touch(photo, android.view.MotionEvent.ACTION_UP, m[0] + 10, m[1]);
        assertEquals(60f, name.getRotation(), 1f);
        assertEquals(m[0], name.getCenter()[0], 2f);
        assertEquals(m[1], name.getCenter()[1], 2f);
        draw(photo);
        tap(photo, name.getDeleteButtonPoint(32, 32)); // the delete button, as the canvas drew it
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull("the delete button asks first", ask);
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        PickerScreens.waitFor(() -> photo.getItemsCount(Mode.Failed.INSTANCE) == 0);
        assertTrue(photo.getWaterMarkItems().isEmpty());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the legacy canvas cannot draw the grown copies running off it
    public void anAddedNameIsCopiedUpToTheWatermarkLimit() throws Exception {
        PhotoView photo = addName(EditorJobsTest.openEditor());
        BaseItem name = (BaseItem) photo.getWaterMarkItems().get(0);
        for (int i = 0; i < 50; i++) { // as typed (placed, then styled), and wherever it is placed at random, the whole name stays on the canvas, not cut in the save
            if (i > 0) ((WaterMarkNameItem) name).randomizePosition();
            name.updateMatrix();
            for (int k = 0; k < 18; k += 2) {
                assertTrue(name.getPoints()[k] + " of " + name.getCanvasWidth(), name.getPoints()[k] >= -0.5f && name.getPoints()[k] <= name.getCanvasWidth() + 0.5f);
            }
        }
        name.scaleBy(2f); // grown with its corner handle: the copy still lands 20 px right and down of it
        draw(photo);
        tap(photo, name.getCopyButtonPoint(32, 32));
        float[] copy = ((BaseItem) photo.getSelectedItem()).getPoints();
        assertEquals(name.getPoints()[0] + 20, copy[0], 1f);
        assertEquals(name.getPoints()[1] + 20, copy[1], 1f);
        for (int i = 1; i < 12; i++) { // the copy button of the selected name, each copy selected in turn
            draw(photo);
            tap(photo, photo.getSelectedItem().getCopyButtonPoint(32, 32));
        }
        assertEquals(ParcelCopier.getMaxContainerItems(), photo.getItemsCount(Mode.Failed.INSTANCE));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the legacy canvas cannot draw the grown name running off it
    public void theWatermarkOfASaveComesBackOnTheNextCollage() throws Exception {
        EditorActivity editor = EditorJobsTest.openEditor();
        TextItem name = (TextItem) addName(editor).getWaterMarkItems().get(0);
        name.scaleBy(2f); // grown with its corner handle: it comes back twice as tall as its text, as it was
        chooseFirst((FragmentWatermark) editor.getSupportFragmentManager().findFragmentByTag(FragmentWatermark.TAG), R.id.wmSocial); // a handle, 4009, free
        type(editor, "@ann");
        PickerScreens.waitFor(() -> editor.getPhotoView().getItemsCount(Mode.Failed.INSTANCE) == 2);
        WatermarkItem handle = (WatermarkItem) editor.getPhotoView().getWaterMarkItems().get(1);
        handle.translate(0, 100); // dragged down: it comes back where it was left, at its size
        handle.setScale(1.5f); // and enlarged past 1 (as a pinch can on a phone-sized canvas): it comes back with the picture it had
        float[] at = {handle.getCenterX(), handle.getCenterY(), handle.getScale(), handle.getItemWidth(), handle.getItemHeight()};
        int lines = name.mTextLayout.getLineCount();
        android.graphics.Typeface font = name.getTypeface();
        String typed = ((WaterMarkNameItem) name).getWatermarkName();
        name.updateMatrix();
        float[] corner = name.getPoints().clone(); // the grown name's top left corner: it comes back there
        com.bravonex.app.cloud.share.ResultPageJobsTest.save(editor);
        PhotoSelectorWithLayoutActivity picker = EditorJobsTest.pick(EditorJobsTest.openPicker(R.id.cvGrid, PhotoSelectorWithLayoutActivity.class), 2);
        picker.findViewById(R.id.picker_next).performClick(); // the next new collage, the phone turned on its waiting page
        ActivityController<EditorActivity> turning = Robolectric.buildActivity(EditorActivity.class,
                shadowOf(picker).getNextStartedActivity()).create().start();
        assertTrue(turning.get().isProcessing());
        turning.recreate();
        StandIn.await(() -> !turning.get().isProcessing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, turning.get().getPhotoView().getItemsCount(Mode.Failed.INSTANCE));
        turning.recreate(); // turned again once loaded: they are not added twice
        EditorActivity next = turning.get();
        StandIn.await(() -> !next.isProcessing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, next.getPhotoView().getItemsCount(Mode.Failed.INSTANCE));
        BaseItem restored = (BaseItem) next.getPhotoView().getWaterMarkItems().stream().filter(m -> m instanceof WaterMarkNameItem).findFirst().get();
        restored.updateMatrix();
        float[] box = restored.getPoints();
        assertEquals("the name comes back on one line, as it was", lines, ((TextItem) restored).mTextLayout.getLineCount());
        assertEquals("the name comes back in the font it was drawn in", font, ((TextItem) restored).getTypeface());
        assertEquals("the name comes back with the name typed, which its edit box and the next save read", typed, ((WaterMarkNameItem) restored).getWatermarkName());
        assertEquals("the name comes back twice as tall as its text", 2 * ((TextItem) restored).getItemHeight(), (float) Math.hypot(box[12] - box[0], box[13] - box[1]), 1f);
        assertEquals("the name comes back where it was left", corner[0], box[0], 1f);
        assertEquals(corner[1], box[1], 1f);
        WatermarkItem back = (WatermarkItem) next.getPhotoView().getWaterMarkItems().stream().filter(m -> m instanceof WaterMarkSocialItem).findFirst().get();
        assertEquals(at[0], back.getCenterX(), 1f);
        assertEquals(at[1], back.getCenterY(), 1f);
        assertEquals(at[2], back.getScale(), 0.01f);
        assertEquals("the handle comes back with the picture it had", at[3], back.getItemWidth(), 0f);
        assertEquals(at[4], back.getItemHeight(), 0f);

        PhotoView photo = next.getPhotoView(); // both deleted, then a photo added: they stay deleted
        for (int left = 1; left >= 0; left--) {
            BaseItem mark = (BaseItem) photo.getWaterMarkItems().get(0);
            draw(photo);
            mark.updateMatrix();
            tap(photo, new float[]{mark.getCenter()[0] - 16, mark.getCenter()[1] - 16}); // selects it
            draw(photo);
            tap(photo, photo.getSelectedItem().getDeleteButtonPoint(32, 32));
            shadowOf(Looper.getMainLooper()).idle();
            ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            int count = left;
            PickerScreens.waitFor(() -> photo.getItemsCount(Mode.Failed.INSTANCE) == count);
        }
        shadowOf(next).clearNextStartedActivities();
        EditorJobsTest.tool(next, "add").performClick();
        next.findViewById(R.id.add_photo_to_grid).performClick();
        EditorActivity again = EditorJobsTest.edit(EditorJobsTest.pick(Robolectric.buildActivity(PhotoSelectorActivity.class,
                shadowOf(next).getNextStartedActivity()).setup().get(), 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, again.getPhotoView().getItemsCount(Mode.Failed.INSTANCE));

        ParcelCopier.saveWatermarkItems(null); // a handle left near the lower edge of a taller canvas: the next collage shows it in about the same place, not below its edge
        EditorActivity shaped = GridJobsTest.openCustomShapeEditor();
        chooseFirst(openTool(shaped), R.id.wmSocial);
        if (shaped.getSupportFragmentManager().findFragmentByTag(FragmentTextEditNew.getTAG()) != null) {
            type(shaped, "@ann");
        }
        PickerScreens.waitFor(() -> shaped.getPhotoView().getItemsCount(Mode.Failed.INSTANCE) == 1);
        WatermarkItem low = (WatermarkItem) shaped.getPhotoView().getWaterMarkItems().get(0);
        low.translate(0, low.getCanvasHeight() - 18 - low.getCenterY());
        float[] share = {low.getCenterX() / low.getCanvasWidth(), low.getCenterY() / low.getCanvasHeight()};
        com.bravonex.app.cloud.share.ResultPageJobsTest.save(shaped);
        EditorActivity plain = EditorJobsTest.openEditor();
        shadowOf(Looper.getMainLooper()).idle();
        WatermarkItem placed = (WatermarkItem) plain.getPhotoView().getWaterMarkItems().get(0);
        assertTrue(placed.getCanvasHeight() < low.getCanvasHeight());
        assertEquals(share[0] * placed.getCanvasWidth(), placed.getCenterX(), 1f);
        assertEquals(share[1] * placed.getCanvasHeight(), placed.getCenterY(), 1f);
    }
}
