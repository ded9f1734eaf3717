package com.bravonex.app.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.AppStart;
import com.bravonex.app.R;
import com.bravonex.app.common.EditorConfig;
import com.bravonex.app.release.EditorActivity;
import com.bravonex.app.release.EditorJobsTest;
import com.bravonex.app.release.ImageSelectorBase;
import com.bravonex.app.release.sticker.StickerListBuilder;
import com.bravonex.app.release.sticker.StickerPreViewDialogFragment;
import com.bravonex.app.resources.sticker.StickerResourceManager;
import com.bravonex.app.resources.sticker.StickerResponseParser;
import com.bravonex.app.store.ui.DetailPreviewDlgFragment;
import com.bravonex.app.store.ui.SearchActivity;
import com.bravonex.app.store.ui.StoreActivity;
import com.bravonex.app.store.ui.search.SearchHistoryFragment;
import com.bravonex.app.store.ui.search.SearchKeywordListFragment;
import com.bravonex.app.store.ui.search.SearchResultFragment;
import com.bravonex.baselib.hlistview.HListView;
import com.bravonex.baselib.prefs.AppPrefs;
import com.bravonex.baselib.resources.ResourceListener;
import com.bravonex.baselib.search.BaseResponse;
import com.bravonex.baselib.search.SearchRepository;
import com.bravonex.testing.StandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The sticker search: trending labels, completions while typing, results and their detail, the history, an empty query. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    @After
    public void tearDown() {
        EditorConfig.setSourceTag(""); // a pack's Use set it: later tests expect none
    }

    private static org.robolectric.android.controller.ActivityController<?> screen;

    /** The search from the store's bar (main page, store entry). */
    private static SearchActivity openSearch() {
        StoreActivity store = StoreJobsTest.openStore();
        store.findViewById(R.id.store_search).performClick();
        screen = AppStart.start(shadowOf(store).getNextStartedActivity());
        return (SearchActivity) screen.get();
    }

    private static Fragment page(SearchActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.search_container);
    }

    private static RecyclerView results(SearchActivity activity) {
        StandIn.await(() -> page(activity) instanceof SearchResultFragment);
        RecyclerView list = page(activity).getView().findViewById(R.id.search_result_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The count of trending tags the history page shows, or -1 while another page shows. */
    private static int trending(SearchActivity activity) {
        return page(activity) instanceof SearchHistoryFragment
                ? ((ViewGroup) page(activity).getView().findViewById(R.id.content_trending)).getChildCount() : -1;
    }

    @Test
    public void labelsCompletionsResultsDetailAndHistory() {
        SearchActivity activity = openSearch();
        StandIn.await(() -> trending(activity) == 2); // the server's labels, after the kept ones (else AppPrefs' ten defaults)
        activity.search("cat"); // a tag tapped in the history or trending: the box stays empty
        results(activity);
        activity.onError(new java.io.IOException("timeout"), "", // the labels request fails after the tag's results show
                com.bravonex.baselib.search.SearchRepository.Companion.getTypeLabels());
        assertTrue(page(activity) instanceof SearchResultFragment); // the results stay
        activity.onError(new java.io.IOException("timeout"), "cat", // the search itself fails: the page says the load failed, not that none was found
                com.bravonex.baselib.search.SearchRepository.Companion.getTypeResult());
        assertEquals(activity.getString(R.string.photo_deliaf_daol_nommoc_duolc),
                ((TextView) page(activity).getView().findViewById(R.id.title)).getText().toString());

        ((EditText) activity.findViewById(R.id.search_input)).setText("ca");
        StandIn.await(() -> page(activity) instanceof SearchKeywordListFragment);
        RecyclerView keywords = page(activity).getView().findViewById(R.id.search_autocomplete_list);
        keywords.measure(0, 0);
        keywords.layout(0, 0, 1080, 1920);
        View cat = keywords.getChildAt(0);
        assertEquals("cat", ((TextView) cat.findViewById(R.id.keyword_text)).getText().toString());
        cat.performClick();

        RecyclerView found = results(activity);
        assertEquals(2, found.getAdapter().getItemCount());
        assertEquals(View.GONE, found.getChildAt(0).findViewById(R.id.premium_tag).getVisibility()); // Cats, free
        assertEquals(View.VISIBLE, found.getChildAt(1).findViewById(R.id.premium_tag).getVisibility()); // Gold, paid
        assertEquals("cat", AppPrefs.getInstance().getSearchHistoryList().get(0));
        activity.onError(new java.io.IOException("timeout"), "", // the labels request, stalled on a slow line, fails late
                com.bravonex.baselib.search.SearchRepository.Companion.getTypeLabels());
        assertTrue(page(activity) instanceof SearchResultFragment); // the results stay

        SearchActivity turned = (SearchActivity) screen.recreate().get(); // the screen turns: the results stay, not the completions
        found = results(turned);
        assertEquals(2, found.getAdapter().getItemCount());
        found.getChildAt(0).findViewById(R.id.result_img).performClick();
        StandIn.await(() -> turned.getSupportFragmentManager().findFragmentByTag(DetailPreviewDlgFragment.TAG) != null);
        ((DialogFragment) turned.getSupportFragmentManager().findFragmentByTag(DetailPreviewDlgFragment.TAG)).dismissAllowingStateLoss();
        java.util.concurrent.atomic.AtomicReference<StickerResponseParser> packs = new java.util.concurrent.atomic.AtomicReference<>();
        StickerResourceManager.getInstance().requestStickers(3, false, StickerResponseParser.class, new ResourceListener<StickerResponseParser>() {
            @Override public void onSuccess(StickerResponseParser result) { packs.set(result); }
            @Override public void onError(int code, Exception e) { }
            @Override public void onFinish() { }
        });
        StandIn.await(() -> packs.get() != null); // the sticker list a detail waits for on a slow line

        java.util.concurrent.atomic.AtomicReference<BaseResponse> late = new java.util.concurrent.atomic.AtomicReference<>();
        SearchRepository.Companion.getInstance().searchKeyword("cat", new SearchRepository.SearchCallback() { // "cat" searched on a slow line: its answer held back
            @Override public void onResult(BaseResponse response, String keyword) { late.set(response); }
            @Override public void onError(Throwable e, String keyword, int type) { }
        });
        turned.search("party"); // searched while "cat" still loads: "party" answers first
        assertEquals(1, results(turned).getAdapter().getItemCount());
        ReflectionHelpers.callInstanceMethod(turned, "openDetail", // Cats' detail, tapped before, answers after "party" is searched
                ReflectionHelpers.ClassParameter.from(StickerResponseParser.class, packs.get()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(turned.getSupportFragmentManager().findFragmentByTag(DetailPreviewDlgFragment.TAG)); // no detail over "party"'s result
        StandIn.await(() -> page(turned) != null && late.get() != null);
        turned.onResult(late.get(), "cat"); // then "cat" answers: "party"'s result stays
        assertEquals(1, results(turned).getAdapter().getItemCount());
        turned.onError(new java.io.IOException("timeout"), "cat", SearchRepository.Companion.getTypeResult()); // or "cat" fails late
        assertTrue(page(turned) instanceof SearchResultFragment);
        ((EditText) turned.findViewById(R.id.search_input)).setText("pa"); // or the user types anew
        StandIn.await(() -> page(turned) instanceof SearchKeywordListFragment);
        turned.onResult(late.get(), "cat"); // the completions stay
        assertTrue(page(turned) instanceof SearchKeywordListFragment);
    }

    @Test
    public void anEmptyQuerySearchesTheFirstTrendingLabel() {
        SearchActivity activity = openSearch();
        StandIn.await(() -> trending(activity) == 2);
        activity.findViewById(R.id.search_go).performClick();
        assertEquals(2, results(activity).getAdapter().getItemCount());
        assertTrue(AppPrefs.getInstance().getSearchHistoryList().isEmpty());
        SearchActivity turned = (SearchActivity) screen.recreate().get(); // the screen turns: the results stay
        assertEquals(2, results(turned).getAdapter().getItemCount());
        assertTrue(AppPrefs.getInstance().getSearchHistoryList().isEmpty());

        com.bravonex.app.MainPageActivity main = AppStart.mainPage(); // the store as the sticker panel's search icon opens it
        StoreActivity.startWithOptions(main, 0, 2, false, false, false, null, true, 0);
        org.robolectric.android.controller.ActivityController<?> store = AppStart.start(shadowOf(main).getNextStartedActivity());
        assertEquals(SearchActivity.class.getName(), shadowOf(store.get()).getNextStartedActivity().getComponent().getClassName());
        store.recreate(); // the screen turned: the search is opened once
        assertEquals(null, shadowOf(store.get()).getNextStartedActivity());

        Object service = ReflectionHelpers.getField(com.bravonex.baselib.search.SearchRepository.Companion.getInstance(), "service");
        ReflectionHelpers.setField(com.bravonex.baselib.search.SearchRepository.Companion.getInstance(), "service", // offline: the labels fail
                new retrofit2.Retrofit.Builder().baseUrl("http://127.0.0.1:9/")
                        .addCallAdapterFactory(retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory.create())
                        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create()).build()
                        .create(com.bravonex.baselib.search.SearchRetrofitService.class));
        SearchActivity later;
        try {
            later = openSearch(); // a later search shows the labels served before, at once and once its labels fail
            StandIn.await(() -> page(later) instanceof SearchHistoryFragment);
            assertEquals(2, trending(later));
            later.onError(new java.io.IOException("offline"), "", com.bravonex.baselib.search.SearchRepository.Companion.getTypeLabels());
            assertEquals(2, trending(later));
        } finally {
            ReflectionHelpers.setField(com.bravonex.baselib.search.SearchRepository.Companion.getInstance(), "service", service);
        }
        later.findViewById(R.id.search_go).performClick(); // Search with the box empty searches the first kept label, not ""
        assertEquals(2, results(later).getAdapter().getItemCount());
    }

    @Test
    public void useOnAPackDownloadedFromAResultOpensThePickerWithIt() throws Exception {
        new java.util.ArrayList<>(StickerResourceManager.getInstance().getItems()).stream().filter(p -> "cats".equals(p.packageName))
                .forEach(StickerResourceManager.getInstance()::removeAndDelete); // not downloaded, whatever ran before
        StoreJobsTest.giveDeviceId();
        EditorActivity editor = EditorJobsTest.openEditor(); // a sticker panel told of a download keeps cats as a new pack
        editor.findViewById(R.id.editor_menu).findViewWithTag("sticker").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        editor.sendBroadcast(new Intent("ACTION_STICKER_DOWNLOADED"));
        StandIn.await(() -> ((HListView) editor.findViewById(R.id.sticker_data_list)).getAdapter().getCount() == 5);
        editor.closeFragment("StickerView");
        com.bravonex.app.MainPageActivity main = AppStart.mainPage();
        StoreActivity.startWithOptions(main, 4, 0, true, false, false, main.getClass(), false, 0); // as the poster page's "get more": on the poster tab
        StoreActivity store = StoreJobsTest.start(main);
        store.findViewById(R.id.store_search).performClick();
        SearchActivity activity = (SearchActivity) AppStart.start(shadowOf(store).getNextStartedActivity()).get();
        StandIn.await(() -> page(activity) instanceof SearchHistoryFragment);
        ((EditText) activity.findViewById(R.id.search_input)).setText("cats");
        activity.findViewById(R.id.search_go).performClick();
        results(activity).getChildAt(0).findViewById(R.id.result_img).performClick();
        StandIn.await(() -> activity.getSupportFragmentManager().findFragmentByTag(DetailPreviewDlgFragment.TAG) != null);
        StickerPreViewDialogFragment detail = (StickerPreViewDialogFragment) ((DetailPreviewDlgFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(DetailPreviewDlgFragment.TAG)).getChildFragmentManager().getFragments().get(0);
        detail.getView().findViewById(R.id.download_btn).performClick();
        assertFalse(activity.isFinishing()); // the tap downloads
        StandIn.await(() -> StickerResourceManager.getInstance().getItems().stream().anyMatch(p -> "cats".equals(p.packageName)));
        detail.getView().findViewById(R.id.download_btn).performClick(); // Use
        assertTrue(activity.isFinishing());
        Intent search = shadowOf(store).getNextStartedActivityForResult().intent; // the store hears the search's result
        android.os.Bundle saved = new android.os.Bundle(); // the screen turned while the search was on top: the store is rebuilt under it
        org.robolectric.android.controller.ActivityController<StoreActivity> turned = org.robolectric.Robolectric.buildActivity(StoreActivity.class, store.getIntent());
        turned.create(saved).start();
        store = turned.get();
        shadowOf(store).receiveResult(search, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        turned.resume().visible();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("cats", EditorConfig.getSourceTag());
        assertTrue(store.isFinishing());
        assertTrue(ImageSelectorBase.class.isAssignableFrom(
                Class.forName(shadowOf(store).getNextStartedActivity().getComponent().getClassName())));
        EditorActivity later = EditorJobsTest.openEditor(); // a new editor's sticker panel shows the pack once
        later.findViewById(R.id.editor_menu).findViewWithTag("sticker").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(1, ((StickerListBuilder) ReflectionHelpers.getField(later.getSupportFragmentManager().findFragmentByTag("StickerView"),
                "stickerPageManager")).countGroupsNamed("cats"));
        later.closeFragment("StickerView");
        com.bravonex.app.release.StickerJobsTest.forgetCats(); // the sticker panel's tests expect no downloaded pack
    }
}
