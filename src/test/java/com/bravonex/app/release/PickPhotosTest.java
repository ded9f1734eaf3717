/*
 * Robolectric tests that drive the photo picker from the main page's cards through to the editor:
 * the storage-permission round trip, picking, previewing and removing photos, the pick limit,
 * screen recreation, user-added folders, image-search imports, the Unsplash tab's searching and
 * paging, and the layout strip. Every test seeds device media through TestMediaStore, opens a
 * picker from a card or from a picker intent, and asserts on views found by id or fragment tag.
 * Background work is awaited with PickerScreens.idle and waitFor, or by stepping the main looper
 * one task at a time. The request log kept by AppServer lets the tests count reports and read
 * which page or query each network call asked for. ImageContainer's singleton holds what the
 * picker handed to the editor.
 */
package com.bravonex.app.release;

import static com.bravonex.app.release.PickerScreens.cell;
import static com.bravonex.app.release.PickerScreens.grid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.AppStart;
import com.bravonex.app.R;
import com.bravonex.app.common.EditorConfig;
import com.bravonex.app.release.imageselector.UnSplashImageSelectorFragment;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.permission.StoragePermissionActivity;
import com.bravonex.stub.server.AppServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Pick photos: the scrapbook card opens the picker on the device's newest folder; photos are
 * picked (one twice), previewed and picked there, one removed, and the picks go on to the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class PickPhotosTest {

    /**
     * Runs before each test: it binds the shared application object to Robolectric's application
     * and then installs the test media store, so images later added through
     * TestMediaStore.addImage are what the picker lists.
     */
    @Before
    public void setUp() {
        TheApplication.init(RuntimeEnvironment.getApplication());
        TestMediaStore.install();
    }

    /** The PermissionEvent records with these fields the stand-in has received. */
    private static int permissionReports(String data) throws Exception {
        int n = 0;
        // Walks every logged request to the /v1/infoc path. Callers take a count before an action
        // and another after it, so the difference is the number of matching reports that action
        // produced.
        for (com.google.gson.JsonElement e : com.bravonex.stub.server.AppServer.requests("/v1/infoc")) {
            com.google.gson.JsonObject params = e.getAsJsonObject().getAsJsonObject("params");
            // A record adds 1 only when its params carry a data string equal to the argument and
            // its table is PermissionEvent. Because of short-circuiting, table is read only after
            // data has matched, and a record without data adds 0.
            n += params.has("data") && params.get("data").getAsString().equals(data) && params.get("table").getAsString().equals("PermissionEvent") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void withoutTheStoragePermissionThePickerAsksForItAndARefusalClosesIt() throws Exception {
        // With the storage permission denied before opening, the picker starts the permission
        // screen for a result instead of listing media.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // One image is enough: after the grant, the All tab must list exactly this one.
        TestMediaStore.addImage(new File(Environment.getExternalStorageDirectory(), "DCIM"), "a.png", 100);
        PhotoSelectorActivity picker = PickerScreens.openFromCard(AppStart.mainPage(), R.id.llScrapbook, PhotoSelectorActivity.class);
        // The permission screen is the first activity the picker starts for a result, and its
        // intent is kept so the result can later be delivered against it.
        Intent ask = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(StoragePermissionActivity.class.getName(), ask.getComponent().getClassName());
        // Built from the very intent the picker sent. setup runs create, start and resume, which
        // is where the screen issues the system permission request captured below.
        org.robolectric.android.controller.ActivityController<StoragePermissionActivity> asking = Robolectric.buildActivity(StoragePermissionActivity.class, ask).setup();
        StoragePermissionActivity screen = asking.get();
        assertNull(screen.getSupportActionBar()); // an overlay on the picker: no action bar, see-through
        assertTrue(screen.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent}).getBoolean(0, false));
        // Captured before the recreate, so that the original request code and permission list can
        // be replayed on the rebuilt screen the way the system would.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest prompt = shadowOf(screen).getLastRequestedPermission();
        screen = asking.recreate().get(); // turned under the system prompt: the allow reaches the rebuilt screen
        // Granted before the result arrives, so any permission check the callback makes sees the
        // grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // This is the count before the grant reaches the screen. The later assertion checks that
        // exactly one more such record is sent.
        int allowed = permissionReports("permissiontype=1&access=0&act=3");
        // A single PERMISSION_GRANTED entry matches the single permission in the captured request.
        screen.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        // Runs the main-looper work posted by the callback, such as finishing the screen.
        PickerScreens.idle();
        assertTrue(screen.isFinishing());
        // Reports are sent on the shared executor, so the test waits for it before counting what
        // the server received.
        java.util.concurrent.ThreadPoolExecutor sending = (java.util.concurrent.ThreadPoolExecutor) com.bravonex.baselib.common.ExecutorHolder.getExecutor();
        // The latch needs one count-down per thread the pool can have. Each task then blocks until
        // all of them have counted down, so the wait can only succeed once every thread holds one
        // of these tasks at the same time. A thread takes a new task only after finishing the one
        // it was running.
        java.util.concurrent.CountDownLatch all = new java.util.concurrent.CountDownLatch(sending.getMaximumPoolSize());
        // An interrupt only ends the blocking task early. These tasks exist just to occupy the
        // threads.
        for (long i = all.getCount(); i > 0; i--) sending.execute(() -> { all.countDown(); try { all.await(); } catch (InterruptedException e) { } });
        assertTrue(all.await(30, java.util.concurrent.TimeUnit.SECONDS)); // each of the pool's threads took one after the records handed over: they are sent, a second one of the allow too
        assertEquals(allowed + 1, permissionReports("permissiontype=1&access=0&act=3")); // the one allow is reported once
        // This result code is handed to the picker unchanged on the next line, as the grant it
        // stands for.
        assertEquals(10, shadowOf(screen).getResultCode());
        shadowOf(picker).receiveResult(ask, 10, null); // granted
        PickerScreens.idle();
        // After the grant the picker loads media, and the All tab shows the single DCIM image
        // added at the start.
        assertEquals(1, grid(picker, "tab_all").getAdapter().getItemCount());
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE); // taken away again

        // A new picker from the same intent, with the permission denied again, asks for the
        // permission screen once more. That intent is kept for the result delivered later.
        org.robolectric.android.controller.ActivityController<PhotoSelectorActivity> turned = Robolectric.buildActivity(PhotoSelectorActivity.class, picker.getIntent()).setup();
        ask = shadowOf(turned.get()).getNextStartedActivityForResult().intent;
        // The empty body just pops queued starts until null. The later null check then sees only
        // what the recreated screen starts.
        while (shadowOf(turned.get()).getNextStartedActivityForResult() != null) { } // the permission screen's own system request
        PhotoSelectorActivity again = turned.recreate().get(); // the screen turned under the permission screen: it is not asked twice
        // Null here means the recreation did not start a second permission screen.
        assertNull(shadowOf(again).getNextStartedActivityForResult());
        shadowOf(again).receiveResult(ask, 11, null); // refused
        // The refusal result ends the picker rather than leaving it on an empty grid.
        assertTrue(again.isFinishing());

        // a picker brought back after its permission was taken away in the settings asks again
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // This picker starts while the permission is held. It then saves its state into the bundle
        // and is torn down completely before the permission is revoked.
        org.robolectric.android.controller.ActivityController<PhotoSelectorActivity> granted = Robolectric.buildActivity(PhotoSelectorActivity.class, picker.getIntent()).setup();
        android.os.Bundle state = new android.os.Bundle();
        granted.saveInstanceState(state).pause().stop().destroy();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Restored from the saved bundle after the revoke. The saved state must not skip the
        // permission check.
        PhotoSelectorActivity revoked = Robolectric.buildActivity(PhotoSelectorActivity.class, picker.getIntent()).setup(state).get();
        // The restored picker still asks first: its first started-for-result activity is the
        // permission screen.
        assertEquals(StoragePermissionActivity.class.getName(), shadowOf(revoked).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void pickPreviewRemoveAndGoOnToTheEditor() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // The third argument orders the grid. b.png gets 300 and a.png 200, so b.png sits at cell
        // 0 and a.png at cell 1, and c.png in another folder is not in the opening folder.
        File newest = TestMediaStore.addImage(new File(storage, "DCIM/Camera"), "b.png", 300);
        File older = TestMediaStore.addImage(new File(storage, "DCIM/Camera"), "a.png", 200);
        TestMediaStore.addImage(new File(storage, "Pictures/Saved"), "c.png", 100);

        // The scrapbook card opens PhotoSelectorActivity on the folder that holds the newest
        // photo, here DCIM/Camera.
        PhotoSelectorActivity picker = PickerScreens.openFromCard(AppStart.mainPage(), R.id.llScrapbook, PhotoSelectorActivity.class);
        RecyclerView folders = picker.findViewById(R.id.picker_folder_menu);
        assertEquals("two folders and the cloud, my-folders and end rows", 5, folders.getAdapter().getItemCount());
        // Only the two Camera photos are listed, not the one in Pictures/Saved, so the picker
        // opened on a single folder rather than on all media.
        assertEquals(2, grid(picker, "tab_all").getAdapter().getItemCount());

        // Cell 1 holds the older photo, which the tag check on the preview page confirms.
        TextView previewButton = cell(picker, "tab_all", 1).findViewById(R.id.btn_preview);
        assertEquals("the corner button says what it opens", "preview", previewButton.getText().toString());
        previewButton.performClick();
        NewImageSelectorImagePreview preview = (NewImageSelectorImagePreview) picker.getSupportFragmentManager()
                .findFragmentByTag(ImageSelectorBase.TAG_PREVIEW);
        assertNotNull(preview);
        // Lets the preview page bind its image before its views are searched by tag.
        PickerScreens.idle();
        assertNotNull("the page shows the photo's file", preview.getView().findViewWithTag(older.getPath()));
        // The preview's plus picks the shown photo, and its counter shows how often that photo is
        // picked.
        preview.getView().findViewById(R.id.add_icon_2).performClick();
        assertEquals("1", ((TextView) preview.getView().findViewById(R.id.count_text)).getText().toString());
        preview.getView().findViewById(R.id.remove_icon_2).performClick();
        assertEquals("the minus takes the pick back", 0, picker.getItems().size());
        // Picked again before leaving, so the older photo is the first pick when the grid is used
        // below.
        preview.getView().findViewById(R.id.add_icon_2).performClick();
        preview.getView().findViewById(R.id.preview_topbar).findViewById(R.id.back_btn).performClick();
        // Back removes the preview fragment, so the grid is on top again.
        assertNull(picker.getSupportFragmentManager().findFragmentByTag(ImageSelectorBase.TAG_PREVIEW));

        // Picks: older, newest.
        cell(picker, "tab_all", 0).performClick();
        cell(picker, "tab_all", 0).findViewById(R.id.btn_preview).performClick(); // the first photo, picked, previewed
        android.view.View first = picker.getSupportFragmentManager().findFragmentByTag(ImageSelectorBase.TAG_PREVIEW).getView();
        assertEquals("its count and minus show", android.view.View.VISIBLE, first.findViewById(R.id.selected_status_view).getVisibility());
        first.findViewById(R.id.preview_topbar).findViewById(R.id.back_btn).performClick();
        // A second pick of the same photo is allowed. Picks are now older, newest, newest, which
        // gives 3 of the 15 allowed.
        cell(picker, "tab_all", 0).performClick();
        TextView count = picker.findViewById(R.id.picker_count);
        assertEquals("3/15", count.getText().toString());
        // A cell's badge counts how many times that photo is picked, here 2 for the newest.
        assertEquals("2", ((TextView) cell(picker, "tab_all", 0).findViewById(R.id.select_count)).getText().toString());
        // Picks: older, newest, newest, older, so the count becomes 4/15.
        cell(picker, "tab_all", 1).performClick(); // the older photo again, last

        LinearLayout picks = picker.findViewById(R.id.picker_selected_strip);
        // The strip shows picks in the order they were made, so child 0 is the first pick, the
        // older photo.
        assertEquals(older.getPath(), picks.getChildAt(0).getTag());
        // Tapping a strip child removes that one pick. This leaves newest, newest, older and
        // brings the count back to 3/15.
        picks.getChildAt(0).performClick();
        assertEquals("3/15", count.getText().toString());
        // From 3 picks, 12 taps reach 15/15 and the 13th tap is the 16th pick, which must be
        // refused.
        for (int i = 0; i < 13; i++) {
            cell(picker, "tab_all", 0).performClick(); // up to the limit, then a 16th
        }
        assertEquals("the 16th is refused", "15/15", count.getText().toString());
        // The refusal is announced with a toast that carries the same count text as the counter.
        assertEquals("15/15", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The first three strip children are the picks that stay. Each tap on index 3 removes one
        // of the added picks until only three remain.
        while (picks.getChildCount() > 3) {
            picks.getChildAt(3).performClick(); // the added picks taken back
        }

        picker.findViewById(R.id.picker_next).performClick();
        // The second tap must not start a second editor or hand the picks over twice.
        picker.findViewById(R.id.picker_next).performClick(); // a double tap
        // The editor receives the picks in strip order: newest, newest, older.
        ImageParams[] images = ImageContainer.getInstance().getImages();
        assertEquals(3, images.length);
        assertEquals(newest.getPath(), images[0].name);
        assertEquals(newest.getPath(), images[1].name);
        assertEquals(older.getPath(), images[2].name);
        Intent editor = shadowOf(picker).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        assertNull("one editor", shadowOf(picker).getNextStartedActivity());
        // Going on from the scrapbook card leaves the editor in MODE_FREE.
        assertEquals(EditorConfig.MODE_FREE, EditorConfig.editMode);
    }

    @Test
    public void aRecreatedPickerStillPicksAndGoesOnToTheEditor() throws Exception {
        // a.png gets 100 and b.png 200, so b.png is cell 0 and a.png cell 1, as in the test above.
        File older = TestMediaStore.addImage(new File(Environment.getExternalStorageDirectory(), "DCIM"), "a.png", 100);
        File newest = TestMediaStore.addImage(new File(Environment.getExternalStorageDirectory(), "DCIM"), "b.png", 200);
        com.bravonex.app.MainPageActivity main = AppStart.mainPage();
        // The grid card starts PhotoSelectorWithLayoutActivity. Its intent is taken from the main
        // page and built under a controller, so the picker can be paused, stopped and recreated.
        main.findViewById(R.id.cvGrid).performClick();
        org.robolectric.android.controller.ActivityController<PhotoSelectorWithLayoutActivity> turned = Robolectric.buildActivity(
                PhotoSelectorWithLayoutActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        PickerScreens.idle();
        // Stops the picker to stand in for leaving it. The media change below happens while it is
        // stopped.
        turned.pause().stop();
        File taken = TestMediaStore.addImage(new File(Environment.getExternalStorageDirectory(), "DCIM"), "c.png", 50); // while the picker was away
        // Coming back must rescan, because c.png has only been added to storage.
        turned.restart().start().resume();
        PickerScreens.idle();
        // With 50, c.png sorts after the other two and shows at cell 2.
        cell(turned.get(), "tab_all", 2).performClick(); // it shows, and is picked
        turned.pause().stop();
        taken.delete(); // then deleted while away: it goes, with its pick
        turned.restart().start().resume();
        PickerScreens.idle();
        // The rescan after the delete drops c.png from the grid.
        assertEquals(2, grid(turned.get(), "tab_all").getAdapter().getItemCount());
        // The deleted photo's pick is dropped with it. The limit is read from the picker rather
        // than written as a number.
        assertEquals("0/" + turned.get().getImageLimit(), ((TextView) turned.get().findViewById(R.id.picker_count)).getText().toString());
        assertEquals("no picks: no layouts", android.view.View.GONE, turned.get().findViewById(R.id.picker_layout_strip).getVisibility());
        // Picks: older, newest. The editor later receives them in this order.
        cell(turned.get(), "tab_all", 1).performClick(); // the older photo first
        cell(turned.get(), "tab_all", 0).performClick();
        cell(turned.get(), "tab_all", 0).findViewById(R.id.btn_preview).performClick(); // previewed as the screen turns
        // Setting landscape qualifiers before the recreate gives the rebuilt screen a 640 by 360
        // dp landscape configuration.
        org.robolectric.RuntimeEnvironment.setQualifiers("w640dp-h360dp-land");
        PhotoSelectorWithLayoutActivity picker = turned.recreate().get(); // the screen turned
        PickerScreens.idle();
        android.graphics.Rect shown = new android.graphics.Rect();
        // getGlobalVisibleRect returns false when nothing of the grid is visible. The grid must
        // also keep at least 48 pixels of height between the strips in this short landscape
        // screen.
        assertTrue("photos still show over the strips", grid(picker, "tab_all").getGlobalVisibleRect(shown) && shown.height() >= 48);
        assertNull("the preview, restored without its photos, goes: the grid shows", picker.getSupportFragmentManager().findFragmentByTag(ImageSelectorBase.TAG_PREVIEW));
        assertEquals("the picks stay", "2/" + picker.getImageLimit(), ((TextView) picker.findViewById(R.id.picker_count)).getText().toString());
        assertEquals(2, ((LinearLayout) picker.findViewById(R.id.picker_selected_strip)).getChildCount());
        // The helper picks one more photo and returns the picker, whose next button is then
        // tapped.
        EditorJobsTest.pick(picker, 1).findViewById(R.id.picker_next).performClick();
        assertEquals(EditorActivity.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
        // Three picks in order: the two made before the turn, then the helper's, which is the
        // newest photo again. Here they are compared through the path field.
        ImageParams[] images = ImageContainer.getInstance().getImages();
        assertEquals(3, images.length);
        assertEquals(older.getPath(), images[0].path);
        assertEquals(newest.getPath(), images[1].path);
        assertEquals(newest.getPath(), images[2].path);

        // A photo in a third folder, Old, with the lowest value so it is not the folder the picker
        // opens on.
        TestMediaStore.addImage(new File(Environment.getExternalStorageDirectory(), "Old"), "o.png", 50);
        VideoGridJobTest.addClip("clip.mts", 2, true, 10); // an AVCHD clip, as the Video table lists it
        main.findViewById(R.id.llScrapbook).performClick();
        // The scrapbook card's picker is built under a controller so it can be recreated with a
        // folder and tab chosen.
        org.robolectric.android.controller.ActivityController<PhotoSelectorActivity> old = Robolectric.buildActivity(
                PhotoSelectorActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        PickerScreens.folderRow(old.get(), 2); // the second folder, "Old", in the Photos tab, one picked
        // Page 1 of the pager is the Photos tab, which the recreated screen reports as tab_image.
        old.get().viewPager.setCurrentItem(1, false);
        PickerScreens.idle();
        // One pick in the Old folder, which must survive the recreate along with the folder and
        // the tab.
        cell(old.get(), "tab_image", 0).performClick();
        PhotoSelectorActivity back = old.recreate().get(); // the screen turned
        PickerScreens.idle();
        assertEquals("the folder shown stays", "Old", ((TextView) back.findViewById(R.id.picker_folder_title)).getText().toString());
        assertEquals("and the tab", "tab_image", back.getCurrentTab());
        assertEquals(1, back.getItems().size());
        // Switching to folder row 1 makes the Videos tab list the clip added above.
        PickerScreens.folderRow(back, 1);
        assertEquals("the clip in the Videos tab", 1, grid(back, "tab_video").getAdapter().getItemCount());
    }

    @Test
    public void myFoldersAddsAChosenFolderAndShowsIt() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // Two phone folders, Camera and Old. Row 2 of the folder menu is Old, the one this test
        // opens first.
        TestMediaStore.addImage(new File(storage, "DCIM/Camera"), "a.png", 100);
        TestMediaStore.addImage(new File(storage, "DCIM/Old"), "o.png", 50);
        File mine = new File(storage, "Download/Mine");
        mine.mkdirs();
        File shot = new File(mine, "m.jpg");
        // The JPEG is 200 wide by 100 high, so it stands upright only if the EXIF orientation set
        // next is honoured.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(200, 100, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", shot);
        // EXIF orientation 6 means the stored pixels are displayed rotated by 90 degrees, which
        // turns the 200 by 100 image into a portrait one.
        com.bravonex.baselib.common.ExifUtils.setExifOrientation(shot, 6); // a camera's portrait shot: landscape pixels, turned by the tag
        File gif = new File(mine, "T.GIF");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(10, 10, java.awt.image.BufferedImage.TYPE_INT_RGB), "gif", gif);
        // The GIF is made a minute older than the JPEG, so the JPEG is the newer file in Mine.
        gif.setLastModified(shot.lastModified() - 60000);
        java.util.Locale locale = java.util.Locale.getDefault();
        java.util.Locale.setDefault(new java.util.Locale("tr", "TR")); // "T.GIF".toLowerCase() is "t.gıf" there
        // The try/finally puts the default locale back even when an assertion fails, so later
        // tests do not run under Turkish casing rules.
        try {
            File empty = new File(storage, "Empty");
            empty.mkdirs();
            // Empty becomes the first entry in My folders, before Mine is added through the
            // chooser.
            ImageSelectorBase.addMyFolder(empty.getPath()); // added on an earlier visit

            PhotoSelectorActivity picker = PickerScreens.openFromCard(AppStart.mainPage(), R.id.llScrapbook, PhotoSelectorActivity.class);
            PickerScreens.folderRow(picker, 2); // the second folder, "Old"
            // Row -2 opens the panel whose add button is tapped next.
            PickerScreens.folderRow(picker, -2);
            picker.findViewById(R.id.myfloders_add).performClick();

            // Adding a folder starts ChooseFolderActivity for a result. The intent is kept so the
            // result can be delivered against it.
            Intent choose = shadowOf(picker).getNextStartedActivityForResult().intent;
            assertEquals(ChooseFolderActivity.class.getName(), choose.getComponent().getClassName());
            ChooseFolderActivity chooser = org.robolectric.Robolectric.buildActivity(ChooseFolderActivity.class, choose).setup().get();
            chooser.open(new File(storage, "Download"));
            android.widget.ListView rows = chooser.findViewById(R.id.picker_choose_list);
            // Row 0 of the Download listing is expected to be Mine, as the path text check that
            // follows confirms.
            rows.performItemClick(null, 0, 0);
            assertEquals(mine.getAbsolutePath(), ((TextView) chooser.findViewById(R.id.picker_choose_path)).getText().toString());
            // Add ends the chooser, and its result code and intent are passed straight back to the
            // picker.
            chooser.findViewById(R.id.picker_choose_add).performClick();
            assertEquals(true, chooser.isFinishing());
            shadowOf(picker).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
            PickerScreens.idle();
            RecyclerView menu = picker.findViewById(R.id.picker_folder_menu);
            // RecyclerView creates view holders only during layout, so the menu is measured and
            // laid out before holders are looked up by position.
            menu.measure(1080, 1920);
            menu.layout(0, 0, 1080, 1920);
            // Opening My folders and adding a folder does not change which folder is shown, so the
            // Old row keeps its ColorDrawable highlight.
            assertTrue("the folder shown stays marked", menu.findViewHolderForAdapterPosition(2).itemView.getBackground() instanceof android.graphics.drawable.ColorDrawable);

            android.widget.ListView list = picker.findViewById(R.id.myfloders_list);
            // Two entries: Empty, added before the picker opened, and Mine, added through the
            // chooser.
            assertEquals(2, list.getAdapter().getCount());
            android.widget.ImageView thumb = list.getAdapter().getView(1, null, list).findViewById(R.id.picker_folder_thumb);
            android.graphics.Bitmap mineThumb = ((android.graphics.drawable.BitmapDrawable) thumb.getDrawable()).getBitmap();
            // The thumbnail is decoded with its EXIF rotation applied, so it comes out taller than
            // wide.
            assertTrue("the portrait shot stands upright", mineThumb.getHeight() > mineThumb.getWidth());
            list.performItemClick(null, 1, 0);
            assertEquals("Mine", ((TextView) picker.findViewById(R.id.picker_folder_title)).getText().toString());
            // Both files are listed. Under the Turkish default locale this shows that the
            // uppercase .GIF extension is still recognised.
            assertEquals("the shot and the GIF", 2, grid(picker, "tab_all").getAdapter().getItemCount());
            menu.measure(1080, 1920);
            menu.layout(0, 0, 1080, 1920);
            // Once a My folders entry is shown, no folder-menu row stays marked.
            assertTrue("no listed folder marked", !(menu.findViewHolderForAdapterPosition(2).itemView.getBackground() instanceof android.graphics.drawable.ColorDrawable));

            // Reopens My folders and picks entry 0, the Empty folder.
            PickerScreens.folderRow(picker, -2);
            ((android.widget.ListView) picker.findViewById(R.id.myfloders_list)).performItemClick(null, 0, 0);
            // An existing folder with no media gives an empty grid rather than an error.
            assertEquals("the empty folder shows no media", 0, grid(picker, "tab_all").getAdapter().getItemCount());
        } finally {
            java.util.Locale.setDefault(locale);
        }
    }

    @Test
    public void imageSearchImportsAResultIntoThePicks() throws Exception {
        TestMediaStore.addImage(new File(Environment.getExternalStorageDirectory(), "DCIM"), "a.png", 100);
        // One local photo, so the picker opens on a folder before the search is reached through
        // the menu.
        PhotoSelectorActivity picker = PickerScreens.openFromCard(AppStart.mainPage(), R.id.llScrapbook, PhotoSelectorActivity.class);
        // the search asks http://www.google.com (and results' originals may be http): Android 9+ refuses http to an app targeting 28 unless its manifest allows it
        assertTrue((picker.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC) != 0);
        // Folder row 0 opens the image-search panel, which is found by its panel tag.
        PickerScreens.folderRow(picker, 0);
        android.view.View search = picker.getSupportFragmentManager().findFragmentByTag(ImageSelectorBase.TAG_PANEL).getView();
        ((TextView) search.findViewById(R.id.picker_search_query)).setText("dog");
        // The first search is still running when the second is submitted, so only the later one's
        // results may be shown.
        search.findViewById(R.id.picker_search_go).performClick();
        ((TextView) search.findViewById(R.id.picker_search_query)).setText("flower"); // searched again before the dog's page came
        search.findViewById(R.id.picker_search_go).performClick();
        RecyclerView results = search.findViewById(R.id.picker_search_grid);
        // The progress view disappearing marks the end of the latest search.
        PickerScreens.waitFor(() -> search.findViewById(R.id.picker_search_progress).getVisibility() == android.view.View.GONE);
        assertEquals("the flower search's results, not the dog's", 3, results.getAdapter().getItemCount());
        assertEquals(android.view.View.GONE, search.findViewById(R.id.picker_search_message).getVisibility());
        results.measure(1080, 1920);
        // Lays out the result grid so that holders exist for the tap below.
        results.layout(0, 0, 1080, 1920);
        // Tapping a result downloads it and adds the file to the picks. This happens off the main
        // thread, hence the wait.
        results.findViewHolderForAdapterPosition(2).itemView.performClick();
        PickerScreens.waitFor(() -> picker.getItems().size() == 1);
        File picked = new File(picker.getItems().get(0).name);
        // The import is a real file stored under a search directory, and its path is what the pick
        // holds.
        assertEquals(true, picked.isFile() && picked.getPath().contains("/search/"));
        // A successful import also closes the search panel.
        assertNull(picker.getSupportFragmentManager().findFragmentByTag(ImageSelectorBase.TAG_PANEL));

        picker.openImageSearch(); // a result tapped, then the search left for My folders before its download ends
        android.view.View again = picker.getSupportFragmentManager().findFragmentByTag(ImageSelectorBase.TAG_PANEL).getView();
        ((TextView) again.findViewById(R.id.picker_search_query)).setText("flower");
        again.findViewById(R.id.picker_search_go).performClick();
        RecyclerView more = again.findViewById(R.id.picker_search_grid);
        // Waits for this search's three results before laying out the grid.
        PickerScreens.waitFor(() -> more.getAdapter().getItemCount() == 3);
        more.measure(1080, 1920);
        more.layout(0, 0, 1080, 1920);
        java.util.Set<Thread> earlier = Thread.getAllStackTraces().keySet(); // a download left by an earlier test is not waited for
        more.findViewHolderForAdapterPosition(0).itemView.performClick(); // starts the result's download thread
        // Back leaves the search while its download is still running, and My folders replaces it
        // as the panel.
        picker.onBackPressed();
        picker.openMyFolders();
        // Kept to check that the late download does not replace or close this panel.
        androidx.fragment.app.Fragment folders = picker.getSupportFragmentManager().findFragmentByTag(ImageSelectorBase.TAG_PANEL);
        // The new picker-import thread is the download started by the tap above. Its end means the
        // result has been posted, and idle then runs it.
        com.bravonex.testing.StandIn.await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("picker-import") && !earlier.contains(t))); // it ends after posting its result
        PickerScreens.idle();
        assertEquals("My folders stays open", folders, picker.getSupportFragmentManager().findFragmentByTag(ImageSelectorBase.TAG_PANEL));
        // The pick count stays at the single import from earlier, because a result tapped in a
        // panel that has been left is dropped.
        assertEquals("the result left is not picked", 1, picker.getItems().size());

        picker.openImageSearch(); // a result whose download fails, "dog" searched before the failure comes
        androidx.fragment.app.Fragment panel = picker.getSupportFragmentManager().findFragmentByTag(ImageSelectorBase.TAG_PANEL);
        ((TextView) panel.getView().findViewById(R.id.picker_search_query)).setText("flower");
        panel.getView().findViewById(R.id.picker_search_go).performClick();
        PickerScreens.waitFor(() -> ((RecyclerView) panel.getView().findViewById(R.id.picker_search_grid)).getAdapter().getItemCount() == 3);
        // An item whose original URL is on the local host, a download the test expects to fail.
        com.bravonex.cloudlib.google.SearchPhotoItem gone = new com.bravonex.cloudlib.google.SearchPhotoItem();
        gone.setOriginalUrl("http://127.0.0.1:1/gone.jpg");
        // Threads alive now, so that only an import thread started by this item is waited for.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        // Calls the panel's private importItem through reflection, so this failing item is
        // imported without its own grid cell.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(panel, "importItem",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(com.bravonex.cloudlib.google.SearchPhotoItem.class, gone));
        // Polls every 25 ms, up to 800 times or about 20 seconds, until the new import thread has
        // ended and its failure has been posted.
        for (int i = 0; i < 800 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("picker-import") && !before.contains(t)); i++) {
            Thread.sleep(25); // its failure posted, not yet handled
        }
        ((TextView) panel.getView().findViewById(R.id.picker_search_query)).setText("dog");
        // The new search runs while the failure is still queued, so the failure must not show its
        // message over the new results.
        panel.getView().findViewById(R.id.picker_search_go).performClick();
        // The panel's task field goes null when the search ends. idle then also runs the queued
        // failure.
        PickerScreens.waitFor(() -> org.robolectric.util.ReflectionHelpers.getField(panel, "task") == null);
        PickerScreens.idle();
        // The message view stays hidden even after the stale failure has been handled.
        assertEquals("dog's results show without the failed text", android.view.View.GONE,
                panel.getView().findViewById(R.id.picker_search_message).getVisibility());
    }

    /** The grid card's picker on its Unsplash tab, the latest photos listed. */
    private static org.robolectric.android.controller.ActivityController<PhotoSelectorWithLayoutActivity> openUnsplashTab() throws Exception {
        // A local photo, so the picker has a folder to open on.
        TestMediaStore.addImage(new File(Environment.getExternalStorageDirectory(), "DCIM"), "a.png", 100);
        com.bravonex.app.MainPageActivity main = AppStart.mainPage();
        main.findViewById(R.id.cvGrid).performClick();
        org.robolectric.android.controller.ActivityController<PhotoSelectorWithLayoutActivity> opened = Robolectric.buildActivity(
                PhotoSelectorWithLayoutActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        PhotoSelectorWithLayoutActivity picker = opened.get();
        // The Unsplash tab is the pager's last page, reached without animation.
        picker.viewPager.setCurrentItem(picker.pagerAdapter.getCount() - 1, false);
        // The first page of latest photos holds eight items. The wait also covers the time before
        // the adapter is attached.
        PickerScreens.waitFor(() -> grid(picker, "tab_unsplash").getAdapter() != null && grid(picker, "tab_unsplash").getAdapter().getItemCount() == 8);
        return opened;
    }

    /**
     * Searches "trending" in the picker's Unsplash tab and scrolls the latest photos to their end before the search's
     * result is handed over, running the main looper a task at a time: the search shown, the latest photos' page 2
     * asked for and not yet handed over.
     */
    private static UnSplashImageSelectorFragment searchWithLatestPageComing(PhotoSelectorWithLayoutActivity picker) throws Exception {
        // The first fragment of the Unsplash tab's type. Its search text and page loads are what
        // the callers check.
        UnSplashImageSelectorFragment card = (UnSplashImageSelectorFragment) picker.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof UnSplashImageSelectorFragment).findFirst().get();
        // Counts search requests before searching, so the loop below can see the new one arrive.
        int searched = AppServer.requests("/unsplash/search").size();
        searchUnsplash(picker, "trending");
        PickerScreens.idle();
        // Polls every 25 ms, up to 1200 times or about 30 seconds, until the server has logged the
        // search request.
        for (int i = 0; i < 1200 && AppServer.requests("/unsplash/search").size() == searched; i++) {
            Thread.sleep(25); // the search asked for, its result not handed over
        }
        // The number of latest-photo requests so far, so the page-2 request made by the scroll can
        // be told apart.
        int latest = AppServer.requests("/unsplash/photos").size();
        picker.onScrolledToBottom(); // the latest photos at their end
        // Runs one main-looper task per turn, so posted results are handed over one at a time. The
        // loop stops once page 2 has been requested and the card shows the search. It sleeps 25 ms
        // only when the looper is idle and otherwise runs the next task at once.
        for (int i = 0; i < 1200 && (AppServer.requests("/unsplash/photos").size() == latest || !"trending".equals(card.getSearchText())); i++) {
            Thread.sleep(shadowOf(android.os.Looper.getMainLooper()).isIdle() ? 25 : 0);
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        }
        // Confirms that the loop ended on its condition and not on the 1200-turn bound.
        assertEquals("trending", card.getSearchText());
        return card;
    }

    /** Opens the search panel from the picker's Unsplash tab and searches text in it. */
    private static void searchUnsplash(PhotoSelectorWithLayoutActivity picker, String text) {
        // Tapping the tab's search bar opens the search panel, and idle lets the panel's view be
        // created.
        grid(picker, "tab_unsplash").getRootView().findViewById(R.id.searchBarText).performClick();
        PickerScreens.idle();
        TextView query = picker.getSupportFragmentManager().findFragmentByTag(ImageSelectorBase.TAG_PANEL).getView().findViewById(R.id.searchBarText);
        query.setText(text);
        // The search key on the keyboard submits the query, just as a user would.
        query.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
    }

    /** Whether a page load of the card is still on its way (its page loop aside). */
    private static boolean loading(UnSplashImageSelectorFragment card) {
        // Counts the children of the card's coroutine Job. The page loop accounts for one, so a
        // count above one means another child, a page load, is still running.
        return kotlin.sequences.SequencesKt.count(card.getCoroutineContext().get(kotlinx.coroutines.Job.Key).getChildren()) > 1;
    }

    @Test
    public void unsplashSearchImportsTheChosenPhoto() throws Exception {
        // Kept as a controller so the same picker can be recreated twice in this test.
        org.robolectric.android.controller.ActivityController<PhotoSelectorWithLayoutActivity> turned = openUnsplashTab();
        grid(turned.get(), "tab_unsplash").getRootView().findViewById(R.id.searchBarText).performClick();
        PickerScreens.idle();
        // The search panel is open when the screen is recreated.
        PhotoSelectorWithLayoutActivity picker = turned.recreate().get(); // the screen turned with the search open
        assertNull("the search panel, restored without its search, goes", picker.getSupportFragmentManager().findFragmentByTag(ImageSelectorBase.TAG_PANEL));
        // The recreated picker has to be moved to the Unsplash tab again and waited on until its
        // eight photos show.
        picker.viewPager.setCurrentItem(picker.pagerAdapter.getCount() - 1, false);
        PickerScreens.waitFor(() -> grid(picker, "tab_unsplash").getAdapter() != null && grid(picker, "tab_unsplash").getAdapter().getItemCount() == 8);
        cell(picker, "tab_unsplash", 0).performClick(); // the latest photos' first, which the search finds again
        PickerScreens.waitFor(() -> picker.getItems().size() == 1);
        // A search whose two results include the photo just picked from the latest list.
        searchUnsplash(picker, "beach");
        PickerScreens.waitFor(() -> grid(picker, "tab_unsplash").getAdapter().getItemCount() == 2);
        // The search list carries over the pick made in the latest list, so index 0 shows a count
        // of 1.
        assertEquals("a picked photo stays picked in the search's list", 1, picker.getUnsplashList().get(0).selectCount);
        cell(picker, "tab_unsplash", 1).performClick();
        PickerScreens.waitFor(() -> picker.getItems().size() == 2);
        // The new pick refers to a downloaded file on disk.
        assertEquals(true, new File(picker.getItems().get(1).name).isFile());

        grid(picker, "tab_unsplash").getRootView().findViewById(R.id.searchBarText).performClick();
        PickerScreens.idle();
        RecyclerView topics = picker.getSupportFragmentManager().findFragmentByTag(ImageSelectorBase.TAG_PANEL).getView().findViewById(R.id.searchContent);
        topics.measure(1080, 1920);
        topics.layout(0, 0, 1080, 1920);
        // The topic list's third-from-last row is Trending. It is laid out first so the holder
        // exists.
        TextView trending = topics.findViewHolderForAdapterPosition(topics.getAdapter().getItemCount() - 3).itemView.findViewById(R.id.text);
        assertEquals("Trending", trending.getText().toString());
        trending.performClick();
        // Choosing a topic closes the panel and runs it as a search, whose list holds three
        // photos.
        PickerScreens.waitFor(() -> picker.getSupportFragmentManager().findFragmentByTag(ImageSelectorBase.TAG_PANEL) == null);
        assertEquals(3, grid(picker, "tab_unsplash").getAdapter().getItemCount());

        // The local file path that this result's download will write to, found from its id.
        File coming = new File(com.bravonex.baselib.unsplash.UnsplashConfig.Companion.getPhotoFilePath(picker.getUnsplashList().get(2).unsplashId));
        coming.delete(); // not yet fetched (the download folder outlives a test)
        cell(picker, "tab_unsplash", 2).performClick();
        // Polls up to 1200 times every 25 ms until the file appears. The download has then
        // finished, but its hand-over has not yet run.
        for (int i = 0; i < 1200 && !coming.isFile(); i++) {
            Thread.sleep(25); // fetched, its hand-over to the picker not yet run
        }
        assertTrue("fetched before the turn", coming.isFile());
        // The first controller's picker is recreated while that hand-over is pending.
        PhotoSelectorWithLayoutActivity again = turned.recreate().get(); // the screen turned while the photo came
        PickerScreens.idle();
        // The picks made before the turn, two of them, are still there, and going on starts the
        // editor.
        assertEquals("the turned picker keeps its picks and works", 2, again.getItems().size());
        again.findViewById(R.id.picker_next).performClick();
        assertEquals(EditorActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        PhotoSelectorWithLayoutActivity late = openUnsplashTab().get();
        // Leaves the card with the search result shown and the latest photos' page 2 requested but
        // not yet handed over.
        UnSplashImageSelectorFragment trendingCard = searchWithLatestPageComing(late);
        PickerScreens.waitFor(() -> !loading(trendingCard)); // the latest photos' page 2 came after the search's result
        // The late page 2 did not join the search's list, which keeps its three results.
        assertEquals(3, late.getUnsplashList().size());
        int asked = AppServer.requests("/unsplash/").size();
        // The search's own list is at its end, so the next request must belong to the search.
        late.onScrolledToBottom(); // the search's list at its end: its page 2 is asked for
        PickerScreens.waitFor(() -> AppServer.requests("/unsplash/").size() > asked);
        // The first request after the baseline, read for its query and page.
        com.google.gson.JsonObject next = AppServer.requests("/unsplash/").get(asked).getAsJsonObject().getAsJsonObject("params");
        assertEquals("trending", next.get("query").getAsString()); // the search's next page (page 2, or 3 when the grid's own scroll asked for 2 first)
        assertTrue(next.get("page").getAsInt() >= 2);
        grid(late, "tab_unsplash").getRootView().findViewById(R.id.searchBarCancelText).performClick(); // the bar's X opens the panel
        PickerScreens.idle();
        // The panel's cancel is tapped. This leaves the search in place instead of clearing it.
        late.getSupportFragmentManager().findFragmentByTag(ImageSelectorBase.TAG_PANEL).getView().findViewById(R.id.searchBarCancel).performClick();
        PickerScreens.idle();
        assertEquals("trending", ((TextView) grid(late, "tab_unsplash").getRootView().findViewById(R.id.searchBarText)).getText().toString());
        int shown = AppServer.requests("/unsplash/").size();
        // Scrolling after the panel's cancel must still page the search.
        late.onScrolledToBottom(); // the panel cancelled: the list shown is still the search's
        PickerScreens.waitFor(() -> AppServer.requests("/unsplash/").size() > shown);
        com.google.gson.JsonObject more = AppServer.requests("/unsplash/").get(shown).getAsJsonObject();
        // The logged path shows which list asked for more, and the query shows the search kept its
        // text.
        assertEquals("the search's next page, not the latest photos'", "/unsplash/search/photos", more.get("path").getAsString());
        assertEquals("trending", more.getAsJsonObject("params").get("query").getAsString());
        // the latest photos' page 2 still coming when Cancel in the bar brings the latest photos back after the search: left out, and they page on
        PhotoSelectorWithLayoutActivity back = openUnsplashTab().get();
        UnSplashImageSelectorFragment latestCard = searchWithLatestPageComing(back);
        // Cancel in the bar brings the latest photos back while their old page 2 is still coming.
        grid(back, "tab_unsplash").getRootView().findViewById(R.id.searchBarCancel).performClick();
        PickerScreens.waitFor(() -> latestCard.getPagedPhotos().containsKey(1) && !loading(latestCard));
        // Only page 1 is stored, so the late page 2 belonged to the earlier list and is not kept
        // for the new one.
        assertEquals("the old list's page 2 not kept as the new one's", "[1]", latestCard.getPagedPhotos().keySet().toString());
        int paged = AppServer.requests("/unsplash/photos").size();
        back.onScrolledToBottom(); // never asked for again, with the old page 2 recorded as the new list's
        PickerScreens.waitFor(() -> AppServer.requests("/unsplash/photos").size() > paged);
        // Because the old page 2 was not recorded, the new list asks for page 2 itself on its
        // first scroll.
        assertEquals("2", AppServer.requests("/unsplash/photos").get(paged).getAsJsonObject().getAsJsonObject("params").get("page").getAsString());

        org.robolectric.android.controller.ActivityController<PhotoSelectorWithLayoutActivity> left = openUnsplashTab();
        PhotoSelectorWithLayoutActivity away = left.get();
        searchUnsplash(away, "cat");
        // Pause, saving state and stop imitate pressing Home while the search runs.
        left.pause().saveInstanceState(new android.os.Bundle()).stop(); // Home before the result came
        // The result still arrives at the stopped picker and fills the list with one photo.
        PickerScreens.waitFor(() -> away.getUnsplashList().size() == 1); // the result handed over
        assertNull("the search panel goes when its result comes after the screen was left", away.getSupportFragmentManager().findFragmentByTag(ImageSelectorBase.TAG_PANEL));

        // a page whose load fails (the stand-in answers it 500 once) is asked for again by the next scroll, in the latest photos and in a search
        PhotoSelectorWithLayoutActivity failing = openUnsplashTab().get();
        UnSplashImageSelectorFragment failingCard = (UnSplashImageSelectorFragment) failing.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof UnSplashImageSelectorFragment).findFirst().get();
        // The same check runs first on the latest photos and then, after a search, on that
        // search's list.
        for (String list : new String[]{"/unsplash/photos", "/unsplash/search"}) {
            if (list.endsWith("search")) {
                searchUnsplash(failing, "trending");
                PickerScreens.waitFor(() -> "trending".equals(failingCard.getSearchText()));
            }
            PickerScreens.waitFor(() -> !loading(failingCard));
            int before = AppServer.requests(list).size();
            // The page to fail is the card's current page, which is the one the next scroll asks
            // for.
            System.setProperty(com.bravonex.stub.server.routes.UnsplashRoute.FAIL_PAGE, String.valueOf(failingCard.getPage()));
            failing.onScrolledToBottom();
            // The property is cleared once the failure has been served. The second condition waits
            // for the failed load to settle.
            PickerScreens.waitFor(() -> System.getProperty(com.bravonex.stub.server.routes.UnsplashRoute.FAIL_PAGE) == null && !loading(failingCard));
            failing.onScrolledToBottom();
            // Two requests past the baseline: the failed one and the one asked for by the second
            // scroll.
            PickerScreens.waitFor(() -> AppServer.requests(list).size() > before + 1);
            com.google.gson.JsonArray pages = AppServer.requests(list);
            // Both requests asked for the same page, so a failed page is asked for again rather
            // than skipped.
            assertEquals(list, pages.get(before).getAsJsonObject().getAsJsonObject("params").get("page"), pages.get(before + 1).getAsJsonObject().getAsJsonObject("params").get("page"));
        }
        // two pages on their way, the first failing and the next stored: after the failed page is asked again, the scroll goes on past the stored one
        PickerScreens.waitFor(() -> !loading(failingCard)); // the page asked again above stored: no load on its way
        // For example, if the current page is 3, page 3 fails, page 4 is stored, page 3 is then
        // asked for again, and the next scroll asks for 5.
        int failed = failingCard.getPage();
        System.setProperty(com.bravonex.stub.server.routes.UnsplashRoute.FAIL_PAGE, String.valueOf(failed));
        // This scroll requests the page that will fail.
        failing.onScrolledToBottom();
        // the page loop takes the request and waits for the next, the page's load launched and not yet run: its failure,
        // which sets the page back, is not handed over before the next scroll (an idle here could, under load)
        for (int i = 0; i < 100 && !loading(failingCard); i++) {
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        }
        // The second scroll asks for the page after the failing one while that failure is still
        // pending.
        failing.onScrolledToBottom();
        // Page failed+1 is stored, and the failure has set the card's page back to the failed one.
        PickerScreens.waitFor(() -> failingCard.getPagedPhotos().containsKey(failed + 1) && failingCard.getPage() == failed && !loading(failingCard));
        // This scroll asks for the failed page again and stores it.
        failing.onScrolledToBottom();
        PickerScreens.waitFor(() -> failingCard.getPagedPhotos().containsKey(failed) && !loading(failingCard));
        int onward = AppServer.requests("/unsplash/search").size();
        failing.onScrolledToBottom();
        PickerScreens.waitFor(() -> AppServer.requests("/unsplash/search").size() > onward);
        // The next request skips the page already stored and asks for failed+2.
        assertEquals(String.valueOf(failed + 2), AppServer.requests("/unsplash/search").get(onward).getAsJsonObject().getAsJsonObject("params").get("page").getAsString());
    }

    @Test
    public void anUnsplashPhotoAddedFromThePreviewShowsLoadingUntilImported() throws Exception {
        PhotoSelectorWithLayoutActivity picker = openUnsplashTab().get();
        cell(picker, "tab_unsplash", 2).findViewById(R.id.btn_preview).performClick(); // one not yet fetched (the download folder outlives a test)
        android.view.View preview = picker.getSupportFragmentManager().findFragmentByTag(ImageSelectorBase.TAG_PREVIEW).getView();
        // Adding from the preview shows the loading view until the download finishes and the photo
        // is picked.
        preview.findViewById(R.id.add_icon_2).performClick();
        assertEquals(android.view.View.VISIBLE, preview.findViewById(R.id.loading_view).getVisibility());
        PickerScreens.waitFor(() -> picker.getItems().size() == 1);
        assertEquals(android.view.View.GONE, preview.findViewById(R.id.loading_view).getVisibility());
        preview.findViewById(R.id.preview_topbar).findViewById(R.id.back_btn).performClick();
        // Picks: the previewed photo at index 2, then this one at index 0.
        cell(picker, "tab_unsplash", 0).performClick(); // the first photo, picked in the grid, then previewed
        PickerScreens.waitFor(() -> picker.getItems().size() == 2);
        cell(picker, "tab_unsplash", 0).findViewById(R.id.btn_preview).performClick();
        android.view.View first = picker.getSupportFragmentManager().findFragmentByTag(ImageSelectorBase.TAG_PREVIEW).getView();
        // A photo picked in the grid opens in the preview with its count shown.
        assertEquals("1", ((TextView) first.findViewById(R.id.count_text)).getText().toString());
        first.findViewById(R.id.remove_icon_2).performClick();
        // The minus takes back the grid pick, leaving only the photo picked from the preview.
        assertEquals("the minus on the opening page takes its pick back", 1, picker.getItems().size());
        assertEquals(picker.getUnsplashList().get(2).path, picker.getItems().get(0).name);
        AbstractItemHolder.ItemData gone = picker.getUnsplashList().get(1);
        // The photo's cached file is removed, so tapping it has to download it.
        new File(com.bravonex.baselib.unsplash.UnsplashConfig.Companion.getPhotoFilePath(gone.unsplashId)).delete();
        gone.path = gone.name = gone.name.replace(".png", ".gone"); // a photo not yet fetched (it may be listed as fetched before) whose download fails, tapped in the grid
        cell(picker, "tab_unsplash", 1).performClick();
        // Waits until the download-failure string resource appears as the latest toast. The grid
        // tap then has not added a pick.
        PickerScreens.waitFor(() -> picker.getString(R.string.photo_deliaf_daolnwod_esab).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals("not picked", 1, picker.getItems().size());
        org.robolectric.shadows.ShadowToast.reset(); // the same failure through the preview's Add shows the same message
        cell(picker, "tab_unsplash", 1).findViewById(R.id.btn_preview).performClick();
        android.view.View failing = picker.getSupportFragmentManager().findFragmentByTag(ImageSelectorBase.TAG_PREVIEW).getView();
        failing.findViewById(R.id.add_icon_2).performClick();
        // The loading view going away marks the end of the failed attempt started from the
        // preview.
        PickerScreens.waitFor(() -> failing.findViewById(R.id.loading_view).getVisibility() == android.view.View.GONE);
        assertEquals(picker.getString(R.string.photo_deliaf_daolnwod_esab), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals("not picked", 1, picker.getItems().size());
    }

    @Test
    public void theLayoutStripShowsLayoutsForThePickedCountAndTheChosenOneOpensTheEditor() throws Exception {
        TestMediaStore.addImage(new File(Environment.getExternalStorageDirectory(), "DCIM"), "a.png", 100);
        TestMediaStore.addImage(new File(Environment.getExternalStorageDirectory(), "DCIM"), "b.png", 200);
        // The grid card's picker, opened by a shared helper with two photos listed.
        PhotoSelectorWithLayoutActivity picker = EditorJobsTest.openPicker(R.id.cvGrid, PhotoSelectorWithLayoutActivity.class);
        cell(picker, "tab_all", 0).findViewById(R.id.btn_preview).performClick();
        picker.getSupportFragmentManager().findFragmentByTag(ImageSelectorBase.TAG_PREVIEW).getView().findViewById(R.id.add_icon_2).performClick();
        // A pick made through the preview's add button holds the photo's file path.
        assertEquals("the previewed photo is picked by its path", true, new File(picker.getItems().get(0).name).isFile());
        picker.getSupportFragmentManager().findFragmentByTag(ImageSelectorBase.TAG_PREVIEW).getView().findViewById(R.id.back_btn).performClick();
        // One more pick through the shared helper makes two picks, so the strip offers layouts for
        // two photos.
        EditorJobsTest.pick(picker, 1);
        RecyclerView strip = picker.findViewById(R.id.picker_layout_strip);
        // Waits until the strip lists more than one layout, then idles so its children have been
        // laid out.
        PickerScreens.waitFor(() -> strip.getAdapter().getItemCount() > 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The first layout cell is as tall as the strip itself, so it shows whole and is not
        // cropped.
        assertEquals("a layout shows whole", strip.getHeight(), strip.getChildAt(0).getHeight());
        strip.measure(1080, 400);
        strip.layout(0, 0, 1080, 400);
        // Tapping the layout at position 1 opens the editor with that layout, grid_2_2.
        strip.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.preview_item).performClick();
        Intent edit = shadowOf(picker).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("grid_2_2", ImageContainer.getInstance().getLayoutPackageIndex());
        EditorActivity editor = org.robolectric.Robolectric.buildActivity(EditorActivity.class, edit).setup().get();
        // Waits until the editor has finished processing before its canvas sizes are read.
        com.bravonex.testing.StandIn.await(() -> !editor.isProcessing());
        int width = editor.findViewById(R.id.editor_canvas).getLayoutParams().width;
        // The view with id 1 inside the canvas spans the canvas width within 2 percent. For
        // example, a 1000-pixel canvas allows 980 to 1020.
        assertEquals(width, editor.findViewById(R.id.editor_canvas).findViewById(1).getLayoutParams().width, width * 0.02f);

        // A new picker from the same intent with two picks. Its strip should be led by the layout
        // just used.
        PhotoSelectorWithLayoutActivity again = EditorJobsTest.pick(Robolectric.buildActivity(PhotoSelectorWithLayoutActivity.class, picker.getIntent()).setup().get(), 2);
        RecyclerView next = again.findViewById(R.id.picker_layout_strip);
        PickerScreens.waitFor(() -> next.getAdapter().getItemCount() > 1);
        next.measure(1080, 400);
        next.layout(0, 0, 1080, 400);
        // Tapping the first strip entry now chooses grid_2_2, the layout used last.
        next.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.preview_item).performClick();
        assertEquals("the layout used last comes first for two picks", "grid_2_2", ImageContainer.getInstance().getLayoutPackageIndex());
    }
    @Test
    public void theStripLedByTheLayoutUsedLastShowsNoLayoutTwice() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Three photos with values 100, 101 and 102, enough for three picks.
            TestMediaStore.addImage(new File(Environment.getExternalStorageDirectory(), "DCIM"), i + ".png", 100 + i);
        }
        PhotoSelectorWithLayoutActivity picker = EditorJobsTest.pick(EditorJobsTest.openPicker(R.id.cvGrid, PhotoSelectorWithLayoutActivity.class), 3);
        RecyclerView strip = picker.findViewById(R.id.picker_layout_strip);
        // Waits for more than two layouts, then lays out the strip so position 1 has a holder.
        PickerScreens.waitFor(() -> strip.getAdapter().getItemCount() > 2);
        strip.measure(1080, 400);
        strip.layout(0, 0, 1080, 400);
        strip.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.preview_item).performClick(); // grid_3_2, the strip's second

        // A new picker with three picks again, whose strip should put grid_3_2 first.
        PhotoSelectorWithLayoutActivity again = EditorJobsTest.pick(Robolectric.buildActivity(PhotoSelectorWithLayoutActivity.class, picker.getIntent()).setup().get(), 3);
        RecyclerView next = again.findViewById(R.id.picker_layout_strip);
        PickerScreens.waitFor(() -> next.getAdapter().getItemCount() > 2);
        // The adapter's private states array is read through reflection, one entry for each layout
        // shown.
        android.util.SparseArray<Object> shown = org.robolectric.util.ReflectionHelpers.getField(next.getAdapter(), "states");
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (int i = 0; i < shown.size(); i++) {
            // Each state's layout info provides its layout id, or a product id, for the comparison
            // below.
            ids.add(org.robolectric.util.ReflectionHelpers.<com.bravonex.app.grids.GridItemInfo>callInstanceMethod(shown.valueAt(i), "getLayoutInfo").getLayoutIdOrProductId());
        }
        assertEquals("grid_3_2", ids.get(0));
        // A HashSet drops repeats, so equal sizes mean that leading with the last-used layout did
        // not also leave it at its usual place.
        assertEquals("no layout twice: " + ids, ids.size(), new java.util.HashSet<>(ids).size());
    }
}
