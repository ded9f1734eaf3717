package com.bravonex.app.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import androidx.appcompat.app.AlertDialog;


import com.bravonex.app.AppStart;
import com.bravonex.app.R;
import com.bravonex.app.iab.PurchaseChecks;
import com.bravonex.app.release.EditorActivity;
import com.bravonex.app.release.EditorJobsTest;
import com.bravonex.app.release.FragmentBgListSub;
import com.bravonex.app.release.ImageSelectorBase;
import com.bravonex.app.release.TestMediaStore;
import com.bravonex.app.release.sticker.StickerPreViewDialogFragment;
import com.bravonex.app.resources.sticker.StickerInfo;
import com.bravonex.app.resources.sticker.StickerResourceManager;
import com.bravonex.app.resources.sticker.StickerUtils;
import com.bravonex.app.store.ui.StoreActivity;
import com.bravonex.app.store.ui.StoreBaseFragment;
import com.bravonex.app.store.ui.StoreManagerActivity;
import com.bravonex.app.store.ui.StoreStickerFragment;
import com.bravonex.testing.StandIn;
import com.android.vending.billing.PlayBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Sticker packs from the store's sticker page (main page, store entry): a free pack downloads into the sticker folder and is listed; a paid one stays locked. */
@RunWith(RobolectricTestRunner.class)
public class StickerPackDownloadTest {
    private StickerInfo pack;

    @Before
    public void setUp() throws Exception {
        PurchaseChecks.fresh(); // the store's pages follow the purchase state, which runs a check
    }

    @After
    public void tearDown() throws Exception {
        PurchaseChecks.settle();
        new java.util.ArrayList<>(StickerResourceManager.getInstance().getItems()).stream().filter(p -> "cats".equals(p.packageName))
                .forEach(StickerResourceManager.getInstance()::removeAndDelete); // the search test downloads it again
    }

    /** Opens the store from the main page (after the Edit card), turns the screen, and opens the detail of the sticker pack named name from its sticker page. */
    private StickerPreViewDialogFragment detail(String name) {
        org.robolectric.android.controller.ActivityController<? extends android.app.Activity> home = AppStart.start(AppStart.launcherIntent());
        com.bravonex.app.MainPageActivity main = (com.bravonex.app.MainPageActivity) home.get();
        main.findViewById(R.id.cvEdit).performClick(); // the Edit card used last, its picker left
        shadowOf(main).getNextStartedActivity();
        home.pause().resume();
        main.findViewById(R.id.tvStore).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StoreActivity store = (StoreActivity) AppStart.start(shadowOf(main).getNextStartedActivity()).recreate().get();
        StoreBaseFragment<?> stickers = StoreJobsTest.page(store, StoreStickerFragment.class);
        StickerPreViewDialogFragment detail = StoreJobsTest.openDetail(stickers, name, StickerPreViewDialogFragment.class);
        pack = (StickerInfo) StoreJobsTest.pack;
        return detail;
    }

    @Test
    public void aFreePackDownloadsUnpacksAndIsListed() throws Exception {
        StickerPreViewDialogFragment detail = detail("cats");
        StickerInfo cats = pack;
        assertEquals(1, cats.archieveState);
        shadowOf(Looper.getMainLooper()).idle(); // the page laid out: the pack's stickers above its button at the foot, its close button free
        assertTrue(detail.getView().findViewById(R.id.grid_view_parent).getHeight() > 0);
        assertTrue(detail.getView().findViewById(R.id.download_btn).getTop() >= detail.getView().findViewById(R.id.close_btn).getBottom());
        // a bar part filled (as a download leaves it) when the page goes two packs away is empty when it is rebuilt
        ((ProgressBar) detail.getView().findViewById(R.id.download_progress)).setProgress(22);
        ViewPager pager = detail.getParentFragment().getView().findViewById(com.bravonex.baselib.R.id.viewPager);
        pager.setCurrentItem(2, false); // Gold
        shadowOf(Looper.getMainLooper()).idle();
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        detail = (StickerPreViewDialogFragment) pager.getAdapter().instantiateItem(pager, 0); // the rebuilt page
        assertEquals(detail.getString(R.string.photo_daolnwod_golaid_liated), ((TextView) detail.getView().findViewById(R.id.download_text)).getText().toString());
        assertEquals(0, ((ProgressBar) detail.getView().findViewById(R.id.download_progress)).getProgress());
        String archive = cats.archivesUrl;
        cats.archivesUrl = archive + ".gone"; // a broken link: the server answers 404
        detail.getView().findViewById(R.id.download_btn).performClick();
        StandIn.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.download_refresh) != null
                && ShadowDialog.getLatestDialog().isShowing()); // the retry dialog
        cats.archivesUrl = archive.replace("pack/sticker/cats.zip", "art/cats.png"); // a 200 whose body is not a zip
        ShadowDialog.getLatestDialog().findViewById(R.id.download_refresh).performClick();
        StandIn.await(() -> StickerResourceManager.getInstance().getItems().contains(cats) || ShadowDialog.getLatestDialog().isShowing());
        assertFalse("an archive that won't unpack is not a downloaded pack", StickerResourceManager.getInstance().getItems().contains(cats));
        cats.archivesUrl = archive;
        ShadowDialog.getLatestDialog().findViewById(R.id.download_refresh).performClick(); // the retry dialog's retry
        StandIn.await(() -> StickerResourceManager.getInstance().getItems().contains(cats));

        File dir = new File(StickerUtils.getStickerDir(cats));
        assertTrue(new File(dir, "cats01.png").isFile());
        assertEquals(2, StickerUtils.getArchiveState(cats.versionCode, dir.getPath() + "/", cats.archivesContent));

        // Use opens the picker, then the editor: its background tool shows its list, not a background pack
        StoreActivity store = (StoreActivity) detail.getActivity();
        StoreJobsTest.use(detail);
        TestMediaStore.install();
        TestMediaStore.addImage(new File(Environment.getExternalStorageDirectory(), "DCIM"), "p.png", 100);
        ImageSelectorBase picker = (ImageSelectorBase) AppStart.start(shadowOf(store).getNextStartedActivity()).get();
        EditorActivity editor = EditorJobsTest.edit(EditorJobsTest.pick(picker, 1));
        assertEquals("the collage editor", EditorActivity.class.getName(), editor.getIntent().getComponent().getClassName());
        editor.findViewById(R.id.editor_menu).findViewWithTag("background").performClick();
        StandIn.await(() -> ((RecyclerView) editor.findViewById(R.id.cb_right_panel_1)).getAdapter().getItemCount() == 7);
        assertFalse(editor.isFragmentShown(FragmentBgListSub.TAG));
    }

    @Test
    public void theManagerListsTheDownloadedPackAndDeletesIt() {
        StickerPreViewDialogFragment detail = detail("cats");
        StickerInfo cats = pack;
        detail.getView().findViewById(R.id.download_btn).performClick();
        StandIn.await(() -> StickerResourceManager.getInstance().getItems().contains(cats));
        StoreActivity store = (StoreActivity) detail.getActivity();
        store.findViewById(R.id.store_manager).performClick();
        Activity manager = AppStart.start(shadowOf(store).getNextStartedActivity()).recreate().get(); // the screen turned
        assertTrue(manager instanceof StoreManagerActivity);
        assertEquals(1, ((StoreManagerActivity) manager).getSupportFragmentManager().getFragments().size()); // one list

        RecyclerView[] list = new RecyclerView[1];
        StandIn.await(() -> (list[0] = manager.findViewById(R.id.manager_recycle)).getAdapter().getItemCount() > 0);
        StoreJobsTest.laidOut(list[0]);
        View row = null;
        for (int i = 0; i < list[0].getChildCount(); i++) {
            TextView name = list[0].getChildAt(i).findViewById(R.id.name);
            row = "Cats".equals(name.getText().toString()) ? list[0].getChildAt(i) : row;
        }
        TextView remove = row.findViewById(R.id.manager_btn); // its Remove label reads on the button
        assertTrue(androidx.core.graphics.ColorUtils.calculateContrast(remove.getCurrentTextColor(),
                ((android.graphics.drawable.GradientDrawable) remove.getBackground()).getColor().getDefaultColor()) >= 3);
        row.findViewById(R.id.manager_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(StickerResourceManager.getInstance().getItems().contains(cats));
        StandIn.await(() -> !new File(StickerUtils.getStickerDir(cats)).exists()); // deleted on an io thread
    }

    /** A pack bought on Play is listed by the manager, validated by the app server and downloaded. */
    @Test
    public void theManagerDownloadsABoughtPack() {
        PlayBillingService.setPurchase("inapp", "com.gallevio.photogrid.sticker.gold", System.currentTimeMillis(), false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.ANDROID_ID, "android-1"); // a device has one
        try {
            StoreActivity store = StoreJobsTest.openStore();
            View gold = StoreJobsTest.managerRow(StoreJobsTest.openManager(store), "Gold");
            StickerInfo pack = (StickerInfo) gold.findViewById(R.id.manager_btn).getTag();
            gold.findViewById(R.id.manager_btn).performClick();
            StandIn.await(() -> new File(StickerUtils.getStickerDir(pack), "gold01.png").isFile());
            StoreJobsTest.deleteDownloaded(pack);
        } finally {
            PlayBillingService.reset();
        }
    }

    @Test
    public void aPaidPackStaysLockedForAnUnpaidUser() {
        StickerPreViewDialogFragment detail = detail("gold");
        StickerInfo gold = pack;
        View page = detail.getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.premium_area).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.download_text).getVisibility());

        page.findViewById(R.id.download_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(StickerUtils.getStickerDir(gold), "gold01.png").exists()); // the panel may make the folder

        // storage refused for good, then granted in the settings its dialog opens: still no download
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        com.bravonex.baselib.permission.PermissionUtil.markRequested(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        StoreActivity store = (StoreActivity) detail.getActivity();
        while (shadowOf(store).getNextStartedActivityForResult() != null) { } // what the first tap started
        page.findViewById(R.id.download_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult opened = shadowOf(store).getNextStartedActivityForResult();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(store).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no download under way", View.GONE, page.findViewById(R.id.download_text).getVisibility());
        assertFalse(new File(StickerUtils.getStickerDir(gold), "gold01.png").exists());
        assertEquals(View.VISIBLE, page.findViewById(R.id.premium_area).getVisibility());
    }

    /** The buy button of a paid pack's detail buys it on Play; the app server validates the purchase and the pack downloads. */
    @Test
    public void aPackBoughtFromItsDetailDownloads() {
        PlayBillingService.putProduct("inapp", "com.gallevio.photogrid.sticker.gold", "$0.99", 990000, null);
        PlayBillingService.approveNextPurchase();
        goldDownloadsFromItsDetail(View.VISIBLE);
    }

    /** A premium user's tap on a paid pack's detail downloads it: the app server validates the subscription. */
    @Test
    public void aPremiumUserDownloadsAPaidPackFromItsDetail() {
        PlayBillingService.setPurchase("subs", "com.collagemaker.app.annual", System.currentTimeMillis(), true);
        goldDownloadsFromItsDetail(View.GONE);
    }

    /** A pack Play already reports as bought downloads from its detail without a new purchase: its receipt is validated. */
    @Test
    public void aPackAlreadyBoughtDownloadsFromItsDetail() {
        PlayBillingService.setPurchase("inapp", "com.gallevio.photogrid.sticker.gold", System.currentTimeMillis(), false);
        goldDownloadsFromItsDetail(View.GONE);
    }

    /** Opens the paid pack Gold's detail, waits for its premium area (shown while the pack is locked) to show as given, taps its button and waits for the pack to download; then deletes it. */
    private void goldDownloadsFromItsDetail(int premiumArea) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.ANDROID_ID, "android-1"); // a device has one
        try {
            StickerPreViewDialogFragment detail = detail("gold");
            StickerInfo gold = pack;
            StandIn.await(() -> detail.getView().findViewById(R.id.premium_area).getVisibility() == premiumArea);
            detail.getView().findViewById(R.id.download_btn).performClick();
            StandIn.await(() -> new File(StickerUtils.getStickerDir(gold), "gold01.png").isFile());
            StoreJobsTest.deleteDownloaded(gold);
        } finally {
            PlayBillingService.reset();
        }
    }
}
