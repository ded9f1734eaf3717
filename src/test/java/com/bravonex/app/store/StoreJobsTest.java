package com.bravonex.app.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Environment;
import android.provider.Settings;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.bravonex.app.AppStart;
import com.bravonex.app.MainPageActivity;
import com.bravonex.app.R;
import com.bravonex.app.cloud.share.newshare.ShareInfo;
import com.bravonex.app.iab.PurchaseChecks;
import com.bravonex.app.infoc.report.EditStatsReport;
import com.bravonex.app.release.EditorActivity;
import com.bravonex.app.release.TextTypefaceUtils;
import com.bravonex.app.release.EditorJobsTest;
import com.bravonex.app.release.FragmentBgListSub;
import com.bravonex.app.resources.InAppMaterialManager;
import com.bravonex.app.resources.ResourceBundle;
import com.bravonex.app.resources.background.BackgroundResourceManager;
import com.bravonex.app.resources.font.FontResourceInfo;
import com.bravonex.app.resources.sticker.StickerInfo;
import com.bravonex.app.resources.sticker.StickerResourceManager;
import com.bravonex.app.resources.sticker.StickerUtils;
import com.bravonex.app.resources.font.FontResourceManager;
import com.bravonex.app.store.ui.BeijingResourceDetailDialog;
import com.bravonex.app.store.ui.DetailPreviewDlgFragment;
import com.bravonex.app.store.ui.StoreActivity;
import com.bravonex.app.store.ui.StoreBackgroundFragment;
import com.bravonex.app.store.ui.StoreBaseFragment;
import com.bravonex.app.store.ui.StoreFontFragment;
import com.bravonex.app.store.ui.StoreFilterFragment;
import com.bravonex.app.store.ui.StoreManagerActivity;
import com.bravonex.app.store.ui.StoreManagerFragment;
import com.bravonex.app.release.filter.FilterGroupDetailDialog;
import com.bravonex.imagelib.filter.FilterLoaderViewModel;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;
import com.bravonex.imagelib.resources.filter.FilterResourceManager;
import com.bravonex.app.store.ui.StoreStickerFragment;
import com.bravonex.app.store.ui.adapter.MixedResourcesAdapter;
import com.bravonex.app.store.ui.StorePosterFragment;
import com.bravonex.app.store.ui.PostGroupDetaildialog;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.ImageEditorActivity;
import com.bravonex.app.release.ImageSelectorBase;
import com.bravonex.app.release.TestMediaStore;
import com.bravonex.app.cloud.share.newshare.ResultPageActivity;
import com.bravonex.app.cloud.share.ResultPageJobsTest;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.TemplateManager;
import com.bravonex.cloudlib.template.ui.TemplateBundleFragment;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceListener;
import com.bravonex.testing.StandIn;
import com.bravonex.stub.server.AppServer;
import com.android.vending.billing.PlayBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

/** The store from the main page's store entry and from the editor's panels: its pages list, open and download the app server's packs. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {
    /** The pack whose detail openDetail opened last. */
    static BaseResourcesInfo pack;

    @Before
    public void setUp() throws Exception {
        PurchaseChecks.fresh(); // the store's pages follow the purchase state, which runs a check
    }

    @After
    public void tearDown() throws Exception {
        PurchaseChecks.settle(); // a bought pack's check running on would reach a later test
        storeScreen = null; // the store screen of this test reaches no later one
        if (pack instanceof TemplateInfo && "Spring".equals(pack.packageName)) { // the poster page's test downloads it; the poster card's test downloads it itself
            TemplateManager.getInstance().removeLocalTemplate((TemplateInfo) pack);
        }
    }

    /** Gives the device an id, as a device has one: the app's signed requests send it. */
    static void giveDeviceId() {
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.ANDROID_ID, "android-1");
    }

    static StoreActivity openStore() {
        MainPageActivity main = AppStart.mainPage();
        main.findViewById(R.id.tvStore).performClick();
        return start(main);
    }

    /** The store screen the activity started. */
    static StoreActivity start(Activity from) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent store = shadowOf(from).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        storeScreen = AppStart.start(store);
        return (StoreActivity) storeScreen.get();
    }

    /** The store screen start started last. */
    static org.robolectric.android.controller.ActivityController<? extends Activity> storeScreen;

    static StoreBaseFragment<?> page(StoreActivity store, Class<?> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : store.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (StoreBaseFragment<?>) f;
            }
        }
        throw new AssertionError(type.getName());
    }

    static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** Taps the row of the pack named name on a store page and returns the detail page of type detailType it opens. */
    static <T extends Fragment> T openDetail(StoreBaseFragment<?> page, String name, Class<T> detailType) {
        StandIn.await(() -> page.getAdapter().getItemCount() > 0);
        RecyclerView list = laidOut(page.getView().findViewById(R.id.store_recycler_view));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            BaseResourcesInfo info = (BaseResourcesInfo) page.getAdapter().getItem(list.getChildAdapterPosition(row));
            if (name.equals(info.packageName)) {
                pack = info;
                View banner = row.findViewById(R.id.store_item_banner); // a poster's row has its image group instead
                (banner != null ? banner : row.findViewById(R.id.template_image_group)).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                DetailPreviewDlgFragment dialog = (DetailPreviewDlgFragment) page.getChildFragmentManager()
                        .findFragmentByTag(DetailPreviewDlgFragment.TAG);
                for (Fragment detail : dialog.getChildFragmentManager().getFragments()) {
                    if (detailType.isInstance(detail)) {
                        return detailType.cast(detail);
                    }
                }
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void theStoreListsStickerPacks() {
        StoreActivity store = openStore();
        assertNull(store.getSupportActionBar()); // its own bar only, no app bar over it
        // the bar's back button and the page tabs' names read on the bar
        int bar = ((com.google.android.material.shape.MaterialShapeDrawable) store.findViewById(R.id.store_app_bar).getBackground()).getFillColor().getDefaultColor();
        assertTrue(androidx.core.graphics.ColorUtils.calculateContrast(((TextView) store.findViewById(R.id.store_back)).getCurrentTextColor(), bar) >= 3);
        assertTrue(androidx.core.graphics.ColorUtils.calculateContrast(((com.google.android.material.tabs.TabLayout) store.findViewById(R.id.store_tabs)).getTabTextColors()
                .getColorForState(new int[] {android.R.attr.state_selected}, 0), bar) >= 3);
        StoreBaseFragment<?> stickers = page(store, StoreStickerFragment.class);
        StandIn.await(() -> stickers.getAdapter().getItemCount() >= 3);
        SwipeRefreshLayout refresh = stickers.getView().findViewById(R.id.store_swipe_container);
        StandIn.await(() -> !refresh.isRefreshing());
        int count = stickers.getAdapter().getItemCount();
        // shown again after another tab, the page still lists each pack once
        ViewPager pager = store.findViewById(R.id.store_pager);
        pager.setCurrentItem(1, false);
        pager.setCurrentItem(0, false);
        StandIn.await(() -> !refresh.isRefreshing());
        assertEquals(count, stickers.getAdapter().getItemCount());
        // a tap on a row's price goes to the button holding it, which opens the pack's detail
        RecyclerView list = laidOut(stickers.getView().findViewById(R.id.store_recycler_view));
        ((View) list.getChildAt(0).findViewById(R.id.price_btn).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stickers.getChildFragmentManager().findFragmentByTag(DetailPreviewDlgFragment.TAG) != null);
    }

    /** Taps the detail's Use (its download button) until the store closes: taps while the download runs do nothing. */
    static void use(Fragment detail) {
        Activity store = detail.requireActivity();
        StandIn.await(() -> {
            detail.getView().findViewById(R.id.download_btn).performClick();
            return store.isFinishing();
        });
    }

    /** Deletes a downloaded sticker pack once it is unpacked, and waits for its folder to go: the locked-pack tests look for none. */
    static void deleteDownloaded(StickerInfo pack) {
        StandIn.await(() -> StickerResourceManager.getInstance().getItems().contains(pack));
        StickerResourceManager.getInstance().removeAndDelete(pack);
        StandIn.await(() -> !new File(StickerUtils.getStickerDir(pack)).exists()); // deleted on an io thread
    }

    /** The store's manager (its Local page), opened from the store. */
    static Activity openManager(StoreActivity store) {
        store.findViewById(R.id.store_manager).performClick();
        return AppStart.start(shadowOf(store).getNextStartedActivity()).get();
    }

    /** Waits for the manager to show a row of the pack with this name, and gives it. */
    static View managerRow(Activity manager, String name) {
        View[] row = new View[1];
        StandIn.await(() -> {
            RecyclerView list = laidOut(manager.findViewById(R.id.manager_recycle));
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView shown = list.getChildAt(i).findViewById(R.id.name);
                row[0] = shown != null && name.equals(shown.getText().toString()) ? list.getChildAt(i) : row[0];
            }
            return row[0] != null;
        });
        return row[0];
    }

    /** Taps the body of a manager's row (a pack not yet downloaded) and gives the detail it opens, found by its tag. */
    static Fragment managerDetail(Activity manager, View row, String tag) {
        row.findViewById(R.id.item_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment local = ((StoreManagerActivity) manager).getSupportFragmentManager().getFragments().get(0);
        return local.getChildFragmentManager().findFragmentByTag(tag);
    }

    /** Opens the store's manager (its Local page) and waits for it to list the pack. */
    static void awaitManagerLists(StoreActivity store, BaseResourcesInfo pack) {
        Activity manager = openManager(store);
        StandIn.await(() -> {
            MixedResourcesAdapter list = (MixedResourcesAdapter) ((RecyclerView) manager.findViewById(R.id.manager_recycle)).getAdapter();
            for (int i = 0; i < list.getItemCount(); i++) {
                if (pack.packageName.equals(list.getItem(i).packageName)) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Taps the download of the background pack named name on the store's background page and waits for it to be listed; gives its detail (pack is the pack). */
    private static BeijingResourceDetailDialog downloadBackground(StoreActivity store, String name) {
        BeijingResourceDetailDialog detail = openDetail(page(store, StoreBackgroundFragment.class), name, BeijingResourceDetailDialog.class);
        BaseResourcesInfo info = pack;
        detail.getView().findViewById(R.id.download_btn).performClick();
        StandIn.await(() -> BackgroundResourceManager.getInstance().getItems() != null
                && BackgroundResourceManager.getInstance().getItems().contains(info));
        return detail;
    }

    /** The store the editor's background panel opens. */
    private static StoreActivity editorsStore(EditorActivity editor) throws Exception {
        editor.findViewById(R.id.editor_menu).findViewWithTag("background").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        com.bravonex.app.iab.PurchaseChecks.settle(); // the panel's list is built again when its purchase check ends
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.goToStore).performClick();
        return start(editor);
    }

    @Test
    public void theBackgroundPanelsStoreDownloadsAPackForTheEditor() throws Exception {
        com.bravonex.app.release.BackgroundJobsTest.forgetDots(); // no earlier test's download or store choice
        com.bravonex.app.common.EditorConfig.setSourceTag(null); // opens the background panel on a pack
        EditorActivity editor = EditorJobsTest.openEditor();
        StoreActivity store = editorsStore(editor);
        assertEquals(2, ((ViewPager) store.findViewById(R.id.store_pager)).getCurrentItem());

        BeijingResourceDetailDialog detail = downloadBackground(store, "bg_dots");
        BaseResourcesInfo dots = pack;
        assertTrue(new File(dots.archivesPath).isDirectory());
        // the pack's detail opened again offers Use
        BeijingResourceDetailDialog again = openDetail(page(store, StoreBackgroundFragment.class), "bg_dots",
                BeijingResourceDetailDialog.class);
        assertEquals(store.getString(R.string.photo_esu_golaid_liated),
                ((TextView) again.getView().findViewById(R.id.download_text)).getText().toString());
        awaitManagerLists(store, dots);

        // Use: back in the editor, the background panel opens the pack
        use(detail);
        EditorJobsTest.screen.pause().resume();
        StandIn.await(() -> editor.isFragmentShown(FragmentBgListSub.TAG));
        // its first image is the background, from the downloaded pack
        ViewPager pages = editor.getSupportFragmentManager().findFragmentByTag(FragmentBgListSub.TAG).getView().findViewById(R.id.viewPager);
        StandIn.await(() -> { // a tap before the page has its pack, or while the editor is busy, does nothing
            View page = ((Fragment) pages.getAdapter().instantiateItem(pages, pages.getCurrentItem())).getView();
            ((ViewGroup) page.findViewById(R.id.bg_page_grid)).getChildAt(0).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return ImageContainer.getInstance().getBgPath() != null;
        });
        assertTrue(ImageContainer.getInstance().getBgPath(), new File(ImageContainer.getInstance().getBgPath()).isFile());
        // Use in the main page's store, its picker left: a later collage's background panel opens on no pack
        StoreActivity mains = openStore();
        ((ViewPager) mains.findViewById(R.id.store_pager)).setCurrentItem(2, false); // Backgrounds
        use(openDetail(page(mains, StoreBackgroundFragment.class), "bg_dots", BeijingResourceDetailDialog.class));
        AppStart.start(shadowOf(mains).getNextStartedActivity()).get().onBackPressed();
        EditorActivity later = EditorJobsTest.openEditor();
        later.findViewById(R.id.editor_menu).findViewWithTag("background").performClick();
        PurchaseChecks.settle(); // the panel's list is built again when its purchase check ends
        StandIn.await(() -> ((RecyclerView) later.findViewById(R.id.cb_right_panel_1)).getAdapter().getItemCount() == 7);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(later.isFragmentShown(FragmentBgListSub.TAG));
        com.bravonex.app.release.BackgroundJobsTest.forgetDots(); // the background panel's tests download it themselves
    }

    /** Use in the manager of the editor's store, on a bought pack it downloads, goes back to the editor, which keeps its photos. */
    @Test
    public void useInTheManagerOfTheEditorsStoreGoesBackToTheEditor() throws Exception {
        PlayBillingService.setPurchase("inapp", "com.gallevio.photogrid.sticker.gold", System.currentTimeMillis(), false);
        giveDeviceId();
        try {
            StoreActivity store = editorsStore(EditorJobsTest.openEditor());
            Activity manager = openManager(store);
            View gold = managerRow(manager, "Gold");
            // offline, a pull shows the no-network page; back online, a pull shows the list without it
            android.net.NetworkInfo[] networks = manager.getSystemService(android.net.ConnectivityManager.class).getAllNetworkInfo();
            android.net.NetworkInfo.State[] states = new android.net.NetworkInfo.State[networks.length];
            for (int i = 0; i < networks.length; i++) {
                states[i] = networks[i].getState();
                shadowOf(networks[i]).setConnectionStatus(android.net.NetworkInfo.State.DISCONNECTED);
            }
            StoreManagerFragment page = (StoreManagerFragment) ((StoreManagerActivity) manager).getSupportFragmentManager().getFragments().get(0);
            page.onRefresh();
            assertEquals(View.VISIBLE, manager.findViewById(R.id.retry_btn).getVisibility());
            for (int i = 0; i < networks.length; i++) {
                shadowOf(networks[i]).setConnectionStatus(states[i]);
            }
            page.onRefresh();
            StandIn.await(() -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) manager.findViewById(R.id.swipe_container)).isRefreshing());
            assertFalse(manager.findViewById(R.id.retry_btn).isShown());
            gold = managerRow(manager, "Gold"); // the row as the reloaded list binds it
            StickerInfo goldPack = (StickerInfo) gold.findViewById(R.id.manager_btn).getTag();
            Fragment detail = managerDetail(manager, gold, "StickerPreViewDialogFragment");
            detail.getView().findViewById(R.id.download_btn).performClick(); // one tap: each tap while the purchase is validated downloads the pack again, a copy that can unpack after the delete
            StandIn.await(() -> StickerResourceManager.getInstance().getItems().contains(goldPack)); // downloaded and unpacked
            use(detail);
            deleteDownloaded(goldPack);
            assertEquals(null, shadowOf(manager).getNextStartedActivity()); // no photo picker
            shadowOf(store).receiveResult(shadowOf(store).getNextStartedActivityForResult().intent, shadowOf(manager).getResultCode(), null);
            assertTrue(store.isFinishing());
            assertEquals(2, ImageContainer.getInstance().getImages().length);
        } finally {
            PlayBillingService.reset();
        }
    }

    @Test
    public void theTextPanelsFontStoreDownloadsAFontAndHandsItBack() throws Exception {
        java.lang.reflect.Field instance = FontResourceManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // one made by an earlier test keeps that test's list file
        EditorActivity editor = EditorJobsTest.openEditor();
        giveDeviceId();
        editor.findViewById(R.id.editor_menu).findViewWithTag("text").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ((EditText) editor.findViewById(R.id.edit_text)).setText("Hi");
        editor.findViewById(R.id.btn_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        editor.findViewById(R.id.editor_menu).findViewWithTag("font").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.store_font_icon_click_button).performClick();
        StoreActivity store = start(editor);
        assertEquals(4, ((ViewPager) store.findViewById(R.id.store_pager)).getCurrentItem());

        StoreBaseFragment<?> fonts = page(store, StoreFontFragment.class);
        StandIn.await(() -> fonts.getAdapter().getItemCount() > 0);
        RecyclerView list = laidOut(fonts.getView().findViewById(R.id.store_recycler_view));
        ImageView banner = list.getChildAt(0).findViewById(R.id.store_font_item_image);
        StandIn.await(() -> banner.getVisibility() == View.VISIBLE && banner.getDrawable() instanceof BitmapDrawable); // its preview
        FontResourceInfo font = (FontResourceInfo) fonts.getAdapter().getItem(0);
        new File(font.getResourceDownloadPath()).delete(); // downloaded by another test: it comes in here
        font.setDownloadProgress(-1);
        int[] rebinds = {0};
        fonts.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onItemRangeChanged(int start, int count) { rebinds[0]++; }
        });
        list.getChildAt(0).findViewById(R.id.store_item_banner).performClick();
        StandIn.await(() -> font.isDownloadedToLocal());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the row's bar follows the download, not only its start and end", rebinds[0] > 2);
        assertTrue(new File(font.getResourceDownloadPath()).isFile());
        assertTrue(FontResourceManager.Companion.getInstance().getItems().contains(font));

        laidOut(list).getChildAt(0).findViewById(R.id.store_downloaded_btn).performClick();
        assertTrue(store.isFinishing());
        assertEquals(font, shadowOf(store).getResultIntent().getParcelableExtra("extra_resource_info"));
        storeScreen.pause().stop().destroy(); // Back while another font's bar moves: its download ends with the store gone
        FontResourceInfo second = new FontResourceInfo();
        second.setName("Second");
        second.setFileName("Second.ttf");
        String path = second.getResourceDownloadPath();
        java.nio.file.Files.copy(new File(font.getResourceDownloadPath()).toPath(), new File(path + ".part").toPath());
        try {
            ((StoreFontFragment) fonts).onFontDownloaded(second, path, new File(path + ".part"));
            assertTrue("the text panel's fonts list it", TextTypefaceUtils.getInstance(editor).getFontList().contains("Second"));
        } finally { // the font folder and the downloaded list outlive the test: they reach no other one
            FontResourceManager.Companion.getInstance().removeItem(second, false);
            new File(path).delete();
            TextTypefaceUtils.getInstance(editor).reload();
        }

        // the font asked for again from the store opened anew (another text) while its first download runs: both end with the font
        File file = new File(font.getResourceDownloadPath());
        byte[] ttf = java.nio.file.Files.readAllBytes(file.toPath());
        file.delete();
        java.net.Socket[] asked = new java.net.Socket[2];
        FontResourceInfo[] infos = new FontResourceInfo[2];
        try (java.net.ServerSocket held = new java.net.ServerSocket(0)) { // downloads that end when the test says
            held.setSoTimeout(10000);
            for (int i = 0; i < 2; i++) {
                editor.findViewById(R.id.store_font_icon_click_button).performClick();
                StoreBaseFragment<?> page = page(start(editor), StoreFontFragment.class);
                StandIn.await(() -> page.getAdapter().getItemCount() > 0);
                infos[i] = (FontResourceInfo) page.getAdapter().getItem(0);
                infos[i].archivesUrl = "http://127.0.0.1:" + held.getLocalPort() + "/font.ttf";
                laidOut(page.getView().findViewById(R.id.store_recycler_view)).getChildAt(0).findViewById(R.id.store_item_banner).performClick();
                asked[i] = held.accept();
                if (i == 0) storeScreen.pause().stop().destroy(); // Back while it downloads
            }
            for (java.net.Socket socket : asked) { // both under way
                java.io.InputStream request = socket.getInputStream();
                for (int n = 0; n < 4; ) n = request.read() == "\r\n\r\n".charAt(n) ? n + 1 : 0; // its request read
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + ttf.length + "\r\nConnection: close\r\n\r\n").getBytes());
                socket.getOutputStream().write(ttf, 0, ttf.length / 2);
                socket.getOutputStream().flush();
            }
            StandIn.await(() -> infos[0].getDownloadProgress() >= 49 && infos[1].getDownloadProgress() >= 49); // each has its first half written
            for (java.net.Socket socket : asked) { // the first ends, then the second
                socket.getOutputStream().write(ttf, ttf.length / 2, ttf.length - ttf.length / 2);
                socket.close();
                StandIn.await(file::isFile);
            }
        }
        StandIn.await(() -> infos[1].isDownloadedToLocal() || infos[1].getDownloadProgress() < 0);
        assertTrue("the second asker gets the font, not a failure", infos[1].isDownloadedToLocal());
        assertEquals(ttf.length, file.length());

        instance.set(null, null); // the app restarts: a new manager reads the downloaded list back
        FontResourceInfo later = new FontResourceInfo();
        later.setName("Later");
        later.setFileName("Later.ttf");
        later.setDisplayName("Later");
        later.setCategory("serif");
        FontResourceManager.Companion.getInstance().addItem(later); // another font is downloaded
        assertTrue("the font downloaded before the restart stays listed", FontResourceManager.Companion.getInstance().getItems().contains(font));
        instance.set(null, null); // the later font reaches no other test
    }

    @Test
    public void aFontWhoseDownloadFailsIsNotTakenForDownloaded() throws Exception {
        giveDeviceId();
        StoreActivity store = openStore();
        ((ViewPager) store.findViewById(R.id.store_pager)).setCurrentItem(4, false);
        StoreBaseFragment<?> fonts = page(store, StoreFontFragment.class);
        StandIn.await(() -> fonts.getAdapter().getItemCount() > 1);
        RecyclerView list = laidOut(fonts.getView().findViewById(R.id.store_recycler_view));
        list.getChildAt(1).findViewById(R.id.store_item_banner).performClick(); // a paid font, for an unpaid user
        assertEquals(-1, ((FontResourceInfo) fonts.getAdapter().getItem(1)).getDownloadProgress()); // no download starts
        FontResourceInfo font = (FontResourceInfo) fonts.getAdapter().getItem(0);
        String url = font.archivesUrl;
        font.archivesUrl += ".gone"; // a broken link: the server answers 404
        File file = new File(font.getResourceDownloadPath());
        file.delete(); // downloaded by another test
        font.setDownloadProgress(-1);
        list.getChildAt(0).findViewById(R.id.store_item_banner).performClick();
        StandIn.await(() -> store.getString(R.string.photo_deliaf_daolnwod_esab).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertFalse("the error page is not kept as the font", file.exists());
        assertEquals(0, file.getParentFile().list((dir, name) -> name.endsWith(".part")).length);
        assertEquals(View.VISIBLE, laidOut(list).getChildAt(0).findViewById(R.id.store_item_btn).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.store_font_item_download_progress).getVisibility());
        String link = java.net.URI.create(font.archivesUrl).getPath();
        int tries = AppServer.requests(link).size();
        list.getChildAt(0).findViewById(R.id.store_item_banner).performClick(); // a retry starts a new download
        StandIn.await(() -> {
            try {
                return AppServer.requests(link).size() == tries + 1;
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        StandIn.await(() -> laidOut(list).getChildAt(0).findViewById(R.id.store_item_btn).getVisibility() == View.VISIBLE);
        try (java.net.ServerSocket held = new java.net.ServerSocket(0)) { // a download that does not end yet
            font.archivesUrl = "http://127.0.0.1:" + held.getLocalPort() + "/font.ttf";
            list.getChildAt(0).findViewById(R.id.store_item_banner).performClick();
            ViewPager pager = store.findViewById(R.id.store_pager);
            pager.setCurrentItem(3, false);
            pager.setCurrentItem(4, false); // the page is reloaded
            SwipeRefreshLayout refresh = fonts.getView().findViewById(R.id.store_swipe_container);
            StandIn.await(() -> !refresh.isRefreshing());
            assertEquals("the reloaded row still shows the download", View.VISIBLE,
                    laidOut(list).getChildAt(0).findViewById(R.id.store_font_item_download_progress).getVisibility());
        }
        StandIn.await(() -> laidOut(list).getChildAt(0).findViewById(R.id.store_item_btn).getVisibility() == View.VISIBLE);
        font.archivesUrl = url; // the right link: the font comes in, and its Use opens the picker, as the other pages' Use
        list.getChildAt(0).findViewById(R.id.store_item_banner).performClick();
        StandIn.await(() -> font.isDownloadedToLocal());
        shadowOf(Looper.getMainLooper()).idle();
        laidOut(list).getChildAt(0).findViewById(R.id.store_downloaded_btn).performClick();
        Intent picker = shadowOf(store).getNextStartedActivity();
        assertTrue("the main page's store opens the picker", picker != null && ImageSelectorBase.class.isAssignableFrom(Class.forName(picker.getComponent().getClassName())));
    }

    @Test
    public void theManagersListFallsBackToTheBundledListWhenNothingIsCached() { // as when the server can't be reached
        java.util.concurrent.atomic.AtomicReference<Object> answer = new java.util.concurrent.atomic.AtomicReference<>();
        InAppMaterialManager.getInstance().requestInfoList(2, true, new ResourceListener<ResourceBundle>() {
            @Override public void onFinish() { }
            @Override public void onError(int code, Exception ex) { answer.set(ex); }
            @Override public void onSuccess(ResourceBundle result) { answer.set(result); }
        });
        StandIn.await(() -> answer.get() != null); // the manager's error or empty state ends its spinner
        assertTrue(((ResourceBundle) answer.get()).getAllResources().isEmpty());
    }

    @Test
    public void theFilterPageDownloadsAFilterPack() throws Exception {
        TestMediaStore.install();
        TestMediaStore.addImage(new File(Environment.getExternalStorageDirectory(), "DCIM"), "p.png", 100);
        StoreActivity store = openStore();
        ((ViewPager) store.findViewById(R.id.store_pager)).setCurrentItem(1, false);
        FilterGroupDetailDialog detail = openDetail(page(store, StoreFilterFragment.class), "neon", FilterGroupDetailDialog.class);
        FilterGroupInfo neon = (FilterGroupInfo) pack;
        try {
            assertTrue(neon.bannerUrl.endsWith("/store/art/neon_banner.png")); // its card shows a picture
            assertTrue(((TextView) detail.getView().findViewById(R.id.description)).getText().toString().endsWith(" 1")); // its count of previews
            detail.getView().findViewById(R.id.download_btn).performClick();
            StandIn.await(() -> FilterResourceManager.getInstance().getItems() != null
                    && FilterResourceManager.getInstance().getItems().contains(neon));
            shadowOf(Looper.getMainLooper()).idle();
            // the pack's detail is still the only one open, so Back leaves it
            assertEquals(1, page(store, StoreFilterFragment.class).getChildFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof DetailPreviewDlgFragment).count());
            assertTrue(new File(neon.archivesPath).isDirectory());
            // deleted in the manager, the pack's row offers its download again once the store is back
            RecyclerView list = laidOut(page(store, StoreFilterFragment.class).getView().findViewById(R.id.store_recycler_view));
            View row = list.getChildAt(page(store, StoreFilterFragment.class).getAdapter().getItems().indexOf(neon));
            assertEquals(View.VISIBLE, row.findViewById(R.id.store_downloaded_btn).getVisibility()); // Use
            // Use: the picker takes one photo, for the single-photo editor, whose filters open on the pack
            row.findViewById(R.id.store_downloaded_btn).performClick();
            ImageSelectorBase picker = EditorJobsTest.pick((ImageSelectorBase) AppStart.start(shadowOf(store).getNextStartedActivity()).get(), 1);
            assertEquals(1, picker.getImageLimit());
            picker.findViewById(R.id.picker_next).performClick();
            Intent edit = shadowOf(picker).getNextStartedActivity();
            assertEquals(ImageEditorActivity.class.getName(), edit.getComponent().getClassName());
            // Crop tapped right after Filter, before the list arrives: the pack waits, not under the crop box
            ImageEditorActivity cropping = (ImageEditorActivity) AppStart.start(edit).get();
            cropping.findViewById(R.id.image_editor_filter).performClick();
            cropping.findViewById(R.id.image_editor_crop).performClick();
            LiveData<?> loaded = new ViewModelProvider(cropping).get(FilterLoaderViewModel.class).getFilterLiveData();
            StandIn.await(() -> loaded.getValue() != null);
            assertTrue(cropping.getCropView() != null);
            assertNull(cropping.getFilterPanel().getParent());
            cropping.findViewById(R.id.image_editor_filter).performClick(); // Filter again: the pack's filters open
            assertTrue("the pack's filters open", cropping.getFilterPanel().getParent() != null);
            assertEquals(neon.getId(), cropping.getFilterPanel().getCurrentDisplayData().getId());
            managerRow(openManager(store), "Neon").findViewById(R.id.manager_btn).performClick();
            ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                    .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(FilterResourceManager.getInstance().getItems().contains(neon));
            StandIn.await(() -> !new File(neon.archivesPath).exists()); // its files, which the row reads, go on an io thread
            storeScreen.pause().resume();
            assertEquals(View.GONE, laidOut(list).getChildAt(page(store, StoreFilterFragment.class).getAdapter().getItems().indexOf(neon))
                    .findViewById(R.id.store_downloaded_btn).getVisibility());
        } finally {
            FilterResourceManager.getInstance().removeAndDelete(neon); // the filter panel's tests expect it not downloaded
        }
    }

    /** A downloaded poster pack's detail: its button lists the pack's parts, and the part at this place is chosen. */
    static void choosePart(PostGroupDetaildialog detail, int part) {
        detail.getView().findViewById(R.id.download_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TemplateBundleFragment bundle = (TemplateBundleFragment) detail.getChildFragmentManager().findFragmentByTag("TemplateBundleFragment");
        laidOut(bundle.getView().findViewById(R.id.recycle_view)).getChildAt(part).findViewById(R.id.template_image_group).performClick();
    }

    @Test
    public void thePosterPagesDownloadedPackOpensThePickerWithAPart() throws Exception {
        TestMediaStore.install();
        for (int i = 0; i < 10; i++) {
            TestMediaStore.addImage(new File(Environment.getExternalStorageDirectory(), "DCIM"), "p" + i + ".png", 100 * (i + 1));
        }
        if (TemplateManager.getInstance().getLocalTemplates() != null) { // the poster card's test leaves Spring downloaded
            TemplateManager.getInstance().getLocalTemplates().removeIf(t -> "Spring".equals(t.getPackageName()));
        }
        StoreActivity store = openStore();
        ((ViewPager) store.findViewById(R.id.store_pager)).setCurrentItem(3, false);
        StoreBaseFragment<?> posters = page(store, StorePosterFragment.class);
        StandIn.await(() -> posters.getAdapter().getItemCount() > 1);
        RecyclerView list = laidOut(posters.getView().findViewById(R.id.store_recycler_view));
        assertEquals(list.getChildAt(0).getTop(), list.getChildAt(1).getTop()); // two posters a row, as the adapter sizes them
        Intent picker = springPartB(store, true);
        assertEquals("Spring B", ImageContainer.getInstance().getTemplateContainer().title);
        assertTrue(ImageSelectorBase.class.isAssignableFrom(Class.forName(picker.getComponent().getClassName())));
        int cells = ImageContainer.getInstance().getTemplateContainer().count;
        ImageSelectorBase photos = (ImageSelectorBase) AppStart.start(picker).get();
        assertEquals(cells, photos.getImageLimit()); // as many photos as the part has cells
        assertEquals(ImageSelectorBase.SelectMode.SELECT_FOR_IMAGE_ITEMS, photos.getSelectMode()); // no clips, which would drop the part's cells

        // the poster's try-again opens the store's poster page, where a part opens the picker again
        EditorActivity editor = EditorJobsTest.edit(EditorJobsTest.pick(photos, cells));
        Intent saved = ResultPageJobsTest.save(editor);
        ResultPageActivity result = ResultPageJobsTest.openResultPage(saved);
        result.findViewById(R.id.try_again_btn).performClick();
        shadowOf(editor).receiveResult(saved, shadowOf(result).getResultCode(), shadowOf(result).getResultIntent());
        assertTrue(editor.isFinishing());
        assertTrue(ImageSelectorBase.class.isAssignableFrom(Class.forName(springPartB(start(editor), false).getComponent().getClassName())));

        // a grid of the main page's card after it is not reported as the store's poster (source 4)
        Robolectric.buildActivity(MainPageActivity.class).setup().get().findViewById(R.id.cvGrid).performClick();
        String report = EditStatsReport.create((byte) 1, new ShareInfo("p.jpg", 2), "", "").toString(); // act 1 leaves the share session as is
        assertTrue(report, report.contains("&source=0&"));
    }

    /** In the store the editor's background panel opens, a poster part opens the picker too, not the editor left in template mode. */
    @Test
    public void theEditorsStorePosterPartOpensThePicker() throws Exception {
        if (TemplateManager.getInstance().getLocalTemplates() != null) { // the poster card's test leaves Spring downloaded
            TemplateManager.getInstance().getLocalTemplates().removeIf(t -> "Spring".equals(t.getPackageName()));
        }
        StoreActivity store = editorsStore(EditorJobsTest.openEditor());
        ImageContainer.getInstance().setBatchProcessingMode(true); // as a batch edit's store has it
        ((ViewPager) store.findViewById(R.id.store_pager)).setCurrentItem(3, false);
        Intent picker = springPartB(store, true);
        assertTrue(picker != null && ImageSelectorBase.class.isAssignableFrom(Class.forName(picker.getComponent().getClassName())));
        assertFalse(ImageContainer.getInstance().isBatchProcessingMode()); // the poster keeps its cells' gap
        Intent below = shadowOf(store).getNextStartedActivity(); // the main page clears the editor, so Back from the picker leaves
        assertEquals(MainPageActivity.class.getName(), below == null ? null : below.getComponent().getClassName());
        assertEquals("Spring B", ImageContainer.getInstance().getTemplateContainer().title);

        // so does a part of a downloaded pack in the manager of the editor's store
        PlayBillingService.setPurchase("inapp", "com.gallevio.photogrid.poster.royal", System.currentTimeMillis(), false);
        giveDeviceId();
        Activity manager = openManager(editorsStore(EditorJobsTest.openEditor()));
        View royal = managerRow(manager, "Royal");
        TemplateInfo info = (TemplateInfo) royal.findViewById(R.id.manager_btn).getTag();
        try {
            choosePart(downloadFromManager(manager, royal, info), 0);
            StandIn.await(manager::isFinishing);
            picker = shadowOf(manager).getNextStartedActivity();
            assertTrue(picker != null && ImageSelectorBase.class.isAssignableFrom(Class.forName(picker.getComponent().getClassName())));
            below = shadowOf(manager).getNextStartedActivity();
            assertEquals(MainPageActivity.class.getName(), below == null ? null : below.getComponent().getClassName());
        } finally {
            TemplateManager.getInstance().removeLocalTemplate(info); // the poster page's tests expect it not downloaded
            PlayBillingService.reset();
        }
    }

    /** Opens the detail of the manager's poster row and downloads its pack; gives the detail. */
    private static PostGroupDetaildialog downloadFromManager(Activity manager, View row, TemplateInfo info) {
        PostGroupDetaildialog detail = (PostGroupDetaildialog) managerDetail(manager, row, "PostGroupDetaildialog");
        detail.getView().findViewById(R.id.download_btn).performClick();
        StandIn.await(() -> TemplateManager.getInstance().isLocal(info));
        return detail;
    }

    /** Chooses part B of the poster pack Spring on the store's poster page, downloading it first if asked; gives what the store starts. */
    private static Intent springPartB(StoreActivity store, boolean download) {
        PostGroupDetaildialog detail = openDetail(page(store, StorePosterFragment.class), "Spring", PostGroupDetaildialog.class);
        TemplateInfo spring = (TemplateInfo) pack;
        assertEquals(!download, TemplateManager.getInstance().isLocal(spring));
        if (download) {
            detail.getView().findViewById(R.id.download_btn).performClick();
            StandIn.await(() -> TemplateManager.getInstance().isLocal(spring));
        }
        choosePart(detail, 1);
        StandIn.await(store::isFinishing);
        return shadowOf(store).getNextStartedActivity();
    }

    /** A poster pack bought on Play but not downloaded: the store's manager lists it, its detail downloads it, and a part opens the picker. */
    @Test
    public void theManagersBoughtPosterPackOpensThePickerWithAPart() throws Exception {
        PlayBillingService.setPurchase("inapp", "com.gallevio.photogrid.poster.royal", System.currentTimeMillis(), false);
        giveDeviceId();
        try {
            ImageContainer.getInstance().setBgType(2); // an earlier collage's blur background
            StoreActivity store = openStore();
            Activity manager = openManager(store);
            View royal = managerRow(manager, "Royal");
            TemplateInfo info = (TemplateInfo) royal.findViewById(R.id.manager_btn).getTag();
            try {
                PostGroupDetaildialog detail = downloadFromManager(manager, royal, info);
                ImageContainer.getInstance().setBatchProcessingMode(true); // left on by a batch edit
                choosePart(detail, 0);
                StandIn.await(manager::isFinishing);
                assertEquals(null, shadowOf(manager).getNextStartedActivity()); // a device hands the store its result only once on top again
                shadowOf(store).receiveResult(manager.getIntent(), shadowOf(manager).getResultCode(), shadowOf(manager).getResultIntent());
                assertTrue(store.isFinishing()); // Back from the picker, or its poster's Try again, finds the main page, not this store
                assertFalse(ImageContainer.getInstance().isBatchProcessingMode());
                int cells = ImageContainer.getInstance().getTemplateContainer().count;
                ImageSelectorBase photos = (ImageSelectorBase) AppStart.start(shadowOf(store).getNextStartedActivity()).get();
                assertEquals(cells, photos.getImageLimit());
                assertEquals(ImageSelectorBase.SelectMode.SELECT_FOR_IMAGE_ITEMS, photos.getSelectMode()); // photos only, as the poster page's
                assertEquals(1, ImageContainer.getInstance().getBgType()); // the poster starts on the plain background
            } finally {
                TemplateManager.getInstance().removeLocalTemplate(info); // the poster page's tests expect it not downloaded
            }
        } finally {
            PlayBillingService.reset();
        }
    }

    @Test
    public void aLaterFooterRowOfTheManagerShowsNoSectionTitle() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        MixedResourcesAdapter adapter = new MixedResourcesAdapter(context);
        adapter.setItems(new java.util.ArrayList<>(), new java.util.ArrayList<>(), java.util.Arrays.asList(
                new com.bravonex.app.resources.background.BeiJingResourcesInfo("1", "bg_a", 0),
                new com.bravonex.app.resources.background.BeiJingResourcesInfo("2", "bg_b", 0)));
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new android.widget.FrameLayout(context), 0);
        adapter.onBindViewHolder(holder, 0); // the first footer row shows its title
        adapter.onBindViewHolder(holder, 1); // the holder reused for the next footer row
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.store_manager_group).getVisibility());
    }

    /** An adapter of count plain rows. */
    static RecyclerView.Adapter<RecyclerView.ViewHolder> rows(int count) {
        return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) { return new RecyclerView.ViewHolder(new View(parent.getContext())) { }; }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return count; }
        };
    }

    @Test
    public void theLoadingFooterIsAnnouncedAtItsOwnRow() {
        com.bravonex.baselib.view.EndlessRecyclerView list = new com.bravonex.baselib.view.EndlessRecyclerView(RuntimeEnvironment.getApplication(), null);
        list.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(list.getContext()));
        list.setAdapter(rows(10));
        int[] insertedAt = {-1};
        RecyclerView.Adapter<?> wrapper = org.robolectric.util.ReflectionHelpers.getField(list, "wrapperAdapter");
        wrapper.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onItemRangeInserted(int start, int count) { insertedAt[0] = start; }
        });
        list.onLoadComplete(false); // more to come: the footer row follows the 10 rows
        assertEquals(10, insertedAt[0]); // was 11, one past the footer
    }

    @Test
    public void anEndlessGridStillSizesItsRowsAfterItIsDetachedAndAttachedAgain() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        com.bravonex.baselib.view.EndlessRecyclerView list = new com.bravonex.baselib.view.EndlessRecyclerView(host, null);
        androidx.recyclerview.widget.GridLayoutManager grid = new androidx.recyclerview.widget.GridLayoutManager(host, 3);
        list.setLayoutManager(grid);
        list.setAdapter(rows(4));
        ViewGroup content = host.findViewById(android.R.id.content);
        content.addView(list);
        content.removeView(list); // detached, as a page leaving its container
        content.addView(list);
        assertEquals(1, grid.getSpanSizeLookup().getSpanSize(0)); // threw NullPointerException
    }

    @Test
    public void aPackDownloadedWithoutAListenerIsUnpackedWithoutACrash() {
        StoreActivity store = openStore();
        ((ViewPager) store.findViewById(R.id.store_pager)).setCurrentItem(1, false);
        StoreBaseFragment<?> page = page(store, StoreFilterFragment.class);
        StandIn.await(() -> page.getAdapter().getItemCount() > 0);
        FilterGroupInfo neon = (FilterGroupInfo) page.getAdapter().getItems().stream()
                .filter(i -> "neon".equals(((BaseResourcesInfo) i).packageName)).findFirst().get();
        try {
            FilterResourceManager.getInstance().downloadIfMissing(neon, store.getSupportFragmentManager(), null);
            StandIn.await(neon::isDownloadedToLocal); // unpacked; the dialog's end then runs on the main looper
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            neon.archivesPath = com.bravonex.imagelib.resources.filter.FilterFileUtils.getGroupDir(neon.packageName, neon.versionCode);
            FilterResourceManager.getInstance().removeAndDelete(neon); // the filter panel's tests expect it not downloaded
            StandIn.await(() -> !neon.isDownloadedToLocal());
        }
    }

    @Test
    public void anEndlessListAttachedAgainShowsItsFooterAndHearsItsAdapter() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        com.bravonex.baselib.view.EndlessRecyclerView list = new com.bravonex.baselib.view.EndlessRecyclerView(host, null);
        list.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(host));
        RecyclerView.Adapter<RecyclerView.ViewHolder> inner = rows(4);
        list.setAdapter(inner);
        ViewGroup content = host.findViewById(android.R.id.content);
        content.addView(list);
        list.onLoadComplete(false); // the loading footer below the four rows
        content.removeView(list); // detached, as a page leaving its container
        content.addView(list);
        RecyclerView.Adapter<?> shown = org.robolectric.util.ReflectionHelpers.getField(list, "mAdapter");
        int[] changed = {0};
        shown.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onItemRangeChanged(int start, int count) { changed[0] += count; }
        });
        inner.notifyItemChanged(0);
        assertEquals(1, changed[0]); // was 0: the list no longer heard its adapter
        assertEquals(5, shown.getItemCount()); // was 4: the footer was gone
    }

    @Test
    public void aRowMovedByAnEndlessListsAdapterMovesInTheList() {
        com.bravonex.baselib.view.EndlessRecyclerView list = new com.bravonex.baselib.view.EndlessRecyclerView(RuntimeEnvironment.getApplication(), null);
        list.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(list.getContext()));
        RecyclerView.Adapter<RecyclerView.ViewHolder> inner = rows(3);
        list.setAdapter(inner);
        int[] moved = {-1, -1};
        RecyclerView.Adapter<?> wrapper = org.robolectric.util.ReflectionHelpers.getField(list, "wrapperAdapter");
        wrapper.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onItemRangeMoved(int from, int to, int count) { moved[0] = from; moved[1] = to; }
        });
        inner.notifyItemMoved(0, 2);
        assertEquals(0, moved[0]); // was -1: the move was not passed on
        assertEquals(2, moved[1]);
    }

    @Test
    public void aRetryTappedOnTheFailureFooterIsNotRequestedAgainByTheNextScroll() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        com.bravonex.baselib.view.EndlessRecyclerView list = new com.bravonex.baselib.view.EndlessRecyclerView(host, null);
        list.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(host));
        list.setAdapter(rows(2));
        list.setLoadFailedText(android.R.string.ok);
        int[] loads = {0};
        list.setOnLadingMoreListener(() -> ++loads[0] > 0); // a request starts and is pending
        ((ViewGroup) host.findViewById(android.R.id.content)).addView(list);
        list.onLoadFailed();
        shadowOf(Looper.getMainLooper()).idle();
        ((View) org.robolectric.util.ReflectionHelpers.getField(list, "loadingLayout")).performClick(); // retry
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(RecyclerView.class, list, "setScrollState",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, RecyclerView.SCROLL_STATE_DRAGGING));
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(RecyclerView.class, list, "setScrollState",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, RecyclerView.SCROLL_STATE_IDLE));
        assertEquals(1, loads[0]); // was 2: the scroll asked again while the retry was loading
    }
}
