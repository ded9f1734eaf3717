package com.bravonex.app.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.AppStart;
import com.bravonex.app.MainPageActivity;
import com.bravonex.app.R;
import com.bravonex.app.cloud.share.ResultPageJobsTest;
import com.bravonex.app.cloud.share.newshare.ResultPageActivity;
import com.bravonex.app.release.EditorActivity;
import com.bravonex.app.release.EditorJobsTest;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.ImageSelectorBase;
import com.bravonex.app.release.TestMediaStore;
import com.bravonex.app.store.ui.PosterTemplateActivity;
import com.bravonex.app.store.ui.PostGroupDetaildialog;
import com.bravonex.app.store.ui.StoreActivity;
import com.bravonex.app.store.ui.StoreStickerFragment;
import com.bravonex.baselib.common.ProcessCheck;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.storage.StoragePaths;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.TemplateManager;
import com.bravonex.cloudlib.template.TemplateUtils;
import com.bravonex.cloudlib.template.download.TemplateResult;
import com.bravonex.cloudlib.template.ui.FavouriteFragment;
import com.bravonex.cloudlib.template.ui.LocalFragment;
import com.bravonex.cloudlib.template.ui.TemplateBundleFragment;
import com.bravonex.cloudlib.template.ui.TemplateFragment;
import com.bravonex.testing.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The poster card: the template packs load, one downloads through its detail, and a part of it opens the picker as the editor's template, whose cells the editor lays the photos out in. */
@RunWith(RobolectricTestRunner.class)
public class PosterTemplateTest {

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            T child = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The "load failed" banners over the screen. */
    private static View[] banners() {
        return WindowManagerGlobal.getInstance().getWindowViews().stream()
                .filter(v -> v.findViewById(R.id.load_failed_prompt) != null).toArray(View[]::new);
    }

    @Test
    public void aPackDownloadsAndItsPartOpensThePickerWithTheTemplate() throws Exception {
        TheApplication.init(RuntimeEnvironment.getApplication());
        ProcessCheck.init(RuntimeEnvironment.getApplication().getPackageName());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ImageContainer.getInstance().setProportion(4); // an earlier collage's 4:5
        TestMediaStore.install();
        TestMediaStore.addImage(new File(Environment.getExternalStorageDirectory(), "DCIM"), "p.png", 100);
        org.robolectric.android.controller.ActivityController<? extends android.app.Activity> home = AppStart.start(AppStart.launcherIntent());
        MainPageActivity main = (MainPageActivity) home.get();
        main.findViewById(R.id.llPoster).performClick();
        assertEquals(0, ImageContainer.getInstance().getProportion()); // a new collage
        Intent posters = shadowOf(main).getNextStartedActivity();
        assertEquals(PosterTemplateActivity.class.getName(), posters.getComponent().getClassName());

        FragmentActivity page = (FragmentActivity) AppStart.start(posters).recreate().get(); // the screen turned
        TemplateFragment online = find(page.getSupportFragmentManager(), TemplateFragment.class);
        StandIn.await(() -> online.getAdapter().getItemCount() > 0);
        // a failed first load shows the banner; its retry's load takes it away
        online.getAdapter().clear();
        online.getAdapter().notifyDataSetChanged();
        ((PosterTemplateActivity) page).onResult(TemplateResult.create(new Exception(), 0, false, false, false, true));
        banners()[0].findViewById(R.id.failed_view).performClick();
        StandIn.await(() -> online.getAdapter().getItemCount() > 0);
        assertEquals(0, banners().length);
        TemplateInfo spring = online.getAdapter().getItem(0);
        assertEquals("Spring", spring.getPackageName());

        RecyclerView list = laidOut(online.getView().findViewById(R.id.template_recyclerview));
        assertEquals("the cover shows whole", list.getChildAt(0).findViewById(R.id.template_pic).getHeight(), list.getChildAt(0).findViewById(R.id.template_image_group).getHeight());
        assertEquals("Plain", online.getAdapter().getItem(1).getPackageName()); // no previews: the plain cell
        View progress = (View) list.getChildAt(1).findViewById(R.id.template_progress_bar).getParent();
        assertEquals(View.GONE, progress.getVisibility());
        list.getChildAt(1).findViewById(R.id.template_image_group).performClick(); // downloads at once
        StandIn.await(() -> ShadowToast.getLatestToast() != null); // failed: a pack without previews can't be installed
        laidOut(list);
        assertEquals(View.GONE, ((View) list.getChildAt(1).findViewById(R.id.template_progress_bar).getParent()).getVisibility());
        assertEquals(0, online.getAdapter().getItem(1).getDownloadState());

        list.getChildAt(0).findViewById(R.id.template_image_group).performClick();
        PostGroupDetaildialog detail = find(page.getSupportFragmentManager(), PostGroupDetaildialog.class);
        assertNotNull(detail);
        detail.getView().findViewById(R.id.download_btn).performClick();
        StandIn.await(() -> TemplateManager.getInstance().isLocal(spring));
        assertEquals(2, spring.subTemplates.length);
        // the list read back on the next start keeps the download time My items sorts by
        String saved = StoragePaths.getRootDir() + "/.Template/local"; // where saveTemplateList writes
        StandIn.await(() -> {
            java.util.List<TemplateInfo> read = TemplateUtils.parseTemplates(TemplateUtils.readFileText(saved));
            return read != null && read.get(0).getTemplateId() == spring.getTemplateId(); // written after the download
        });
        assertTrue(TemplateUtils.parseTemplates(TemplateUtils.readFileText(saved)).get(0).downLoadTime > 0);

        detail.getView().findViewById(R.id.download_btn).performClick();
        TemplateBundleFragment bundle = find(page.getSupportFragmentManager(), TemplateBundleFragment.class);
        RecyclerView parts = laidOut(bundle.getView().findViewById(R.id.recycle_view));
        parts.getChildAt(1).findViewById(R.id.template_image_group).performClick();
        StandIn.await(page::isFinishing);

        assertEquals("Spring B", ImageContainer.getInstance().getTemplateContainer().title);
        // the picker, with or without layouts as the edit mode left by an earlier feature says
        Intent picker = shadowOf(page).getNextStartedActivity();
        assertTrue(ImageSelectorBase.class.isAssignableFrom(Class.forName(picker.getComponent().getClassName())));
        int cells = ImageContainer.getInstance().getTemplateContainer().count;
        assertEquals(1, cells); // the part's layout has one cell
        ImageSelectorBase photos = (ImageSelectorBase) AppStart.start(picker).get();
        assertEquals(cells, photos.getImageLimit()); // as many photos as the part has cells
        assertEquals(ImageSelectorBase.SelectMode.SELECT_FOR_IMAGE_ITEMS, photos.getSelectMode()); // no clips: a clip made the editor a video grid without the part's cells
        // the editor lays the photo out in the part's cell: 10% to 90% of the page each way
        EditorActivity editor = EditorJobsTest.edit(EditorJobsTest.pick(photos, cells));
        View canvas = editor.findViewById(R.id.editor_canvas);
        int width = canvas.getLayoutParams().width;
        View cell = canvas.findViewById(1);
        assertEquals(width * 0.8f, cell.getLayoutParams().width, width * 0.02f);
        assertEquals(width * 0.1f, ((RelativeLayout.LayoutParams) cell.getLayoutParams()).leftMargin, width * 0.02f);
        assertNull(canvas.findViewById(2)); // one cell, as the part has
        assertTrue(TemplateManager.getInstance().getLocalTemplates().contains(spring));
        // a layout picked in the layout tool lays the photo out in place of the part's cell, after a turn too
        editor.openTool("layout");
        editor.findViewById(R.id.bgthumb_panel).findViewWithTag("grid_1_1").performClick();
        StandIn.await(() -> !editor.isProcessing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((RelativeLayout.LayoutParams) canvas.findViewById(1).getLayoutParams()).leftMargin);
        EditorActivity turned = EditorJobsTest.screen.recreate().get();
        StandIn.await(() -> !turned.isProcessing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((RelativeLayout.LayoutParams) turned.findViewById(R.id.editor_canvas).findViewById(1).getLayoutParams()).leftMargin);
        // the saved poster's "one more" leads back to the poster page (through the main page), not the store
        ResultPageActivity result = ResultPageJobsTest.openResultPage(ResultPageJobsTest.save(turned));
        result.findViewById(R.id.try_again_btn).performClick();
        assertEquals(MainPageActivity.class.getName(), shadowOf(result).getResultIntent().getComponent().getClassName());
        assertEquals(8, shadowOf(result).getResultIntent().getByteExtra("try_again_fun", (byte) 0));

        // the poster card again: the pack deleted from the Local tab's options menu leaves its list
        home.pause().resume(); // back on the main page
        main.findViewById(R.id.llPoster).performClick();
        FragmentActivity again = (FragmentActivity) AppStart.start(shadowOf(main).getNextStartedActivity()).get();
        LocalFragment local = find(again.getSupportFragmentManager(), LocalFragment.class);
        local.onItemSelected(0, 0);
        StandIn.await(() -> !TemplateManager.getInstance().isLocal(spring));
        assertEquals(0, local.getAdapter().getItemCount());

        // the Local page's favourite tab shows the favourite page (no other screen), whose local tab comes back
        while (shadowOf(again).getNextStartedActivity() != null) { } // the screens started so far
        laidOut(local.getView().findViewById(R.id.template_recyclerview)).findViewById(R.id.template_favourite_btn).performClick();
        assertNull(shadowOf(again).getNextStartedActivity());
        FavouriteFragment favourite = find(again.getSupportFragmentManager(), FavouriteFragment.class);
        assertTrue(favourite.getUserVisibleHint());
        laidOut(favourite.getView().findViewById(R.id.template_recyclerview)).findViewById(R.id.template_local_btn).performClick();
        assertTrue(find(again.getSupportFragmentManager(), LocalFragment.class).getUserVisibleHint());

        // the get-more button's store: a sticker used there opens the collage picker (15 photos), not the poster's
        favourite.getView().findViewById(R.id.template_get_more_btn).performClick();
        StoreActivity store = StoreJobsTest.start(again);
        StoreJobsTest.page(store, StoreStickerFragment.class).openPhotoSelector(false, 0); // as the sticker page's Use
        assertEquals(15, ((ImageSelectorBase) AppStart.start(shadowOf(store).getNextStartedActivity()).get()).getImageLimit());

        // the poster card offline: the page's spinner stops and the banner offers a retry
        shadowOf(main.getSystemService(android.net.ConnectivityManager.class)).clearAllNetworks();
        shadowOf(main.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        home.pause().resume();
        main.findViewById(R.id.llPoster).performClick();
        FragmentActivity offline = (FragmentActivity) AppStart.start(shadowOf(main).getNextStartedActivity()).get();
        TemplateFragment none = find(offline.getSupportFragmentManager(), TemplateFragment.class);
        StandIn.await(() -> banners().length > 0);
        assertFalse(((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) none.getView().findViewById(R.id.template_swipe_layout)).isRefreshing());
        // the banner is the online page's: the Favourite page goes without it, the online page offers it again
        androidx.viewpager.widget.ViewPager pager = offline.findViewById(R.id.poster_pager);
        laidOut(find(offline.getSupportFragmentManager(), LocalFragment.class).getView().findViewById(R.id.template_recyclerview)).findViewById(R.id.template_favourite_btn).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(0, banners().length);
        pager.setCurrentItem(0); // its reload fails again
        StandIn.await(() -> banners().length == 1);
        // left again before that reload fails: the Favourite page stays without the band
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipe = none.getView().findViewById(R.id.template_swipe_layout);
        pager.setCurrentItem(2);
        pager.setCurrentItem(0);
        assertTrue(swipe.isEnabled()); // reloading
        pager.setCurrentItem(2);
        StandIn.await(() -> !swipe.isEnabled());
        assertEquals(0, banners().length);
    }

    /** A Local template's delete menu from a 2 px wide options button at the window's right edge opens, moved left into the window. */
    @Test
    public void theDeleteMenuOfANarrowButtonAtTheRightEdgeOpens() {
        MainPageActivity main = AppStart.mainPage();
        View button = new View(main);
        ((android.view.ViewGroup) main.findViewById(android.R.id.content)).addView(button);
        android.graphics.Rect window = new android.graphics.Rect();
        button.getWindowVisibleDisplayFrame(window);
        button.layout(window.right - 2, 0, window.right, 2);
        int windows = WindowManagerGlobal.getInstance().getWindowViews().size();
        new com.bravonex.baselib.view.PopupMenu(main, new String[] {"Delete"}).show(button, 0, 0, 0);
        assertEquals(windows + 1, WindowManagerGlobal.getInstance().getWindowViews().size());
    }

    @Test
    public void aTemplateThatNeedsAFilterIsKeptWhereFiltersAreSupported() throws Exception {
        TheApplication.init(RuntimeEnvironment.getApplication());
        TemplateInfo info = TemplateUtils.parseTemplateInfo(
                new org.json.JSONObject("{\"id\":7,\"name\":\"Spring\",\"needFilter\":true}"), false);
        assertNotNull(info); // every filter template was dropped
        assertTrue(info.isNeedFilter());
        assertNull(TemplateUtils.parseTemplateInfo(new org.json.JSONObject("{\"id\":7,\"needFilter\":true}"), true)); // not in camera lists
    }

    /** A screen whose window manager refuses new windows, as one whose window token has gone. */
    public static class TokenlessActivity extends android.app.Activity {
        @Override
        public Object getSystemService(String name) {
            Object service = super.getSystemService(name);
            if (!WINDOW_SERVICE.equals(name)) return service;
            return java.lang.reflect.Proxy.newProxyInstance(android.view.WindowManager.class.getClassLoader(),
                    new Class<?>[] {android.view.WindowManager.class}, (proxy, method, args) -> {
                        if (method.getName().equals("addView")) throw new android.view.WindowManager.BadTokenException("no token");
                        try {
                            return method.invoke(service, args);
                        } catch (java.lang.reflect.InvocationTargetException e) {
                            throw e.getCause();
                        }
                    });
        }
    }

    @Test
    public void aLoadFailedBannerThatCouldNotBeShownIsDismissedWithoutACrash() {
        android.app.Activity page = Robolectric.buildActivity(TokenlessActivity.class).setup().get();
        com.bravonex.cloudlib.sns.FailedTipPopup tip = new com.bravonex.cloudlib.sns.FailedTipPopup(page, new View(page), 0);
        tip.show("failed", null);
        tip.dismiss(); // threw IllegalArgumentException: it removed a banner never added
    }
}
