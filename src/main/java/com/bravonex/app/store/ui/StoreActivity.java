package com.bravonex.app.store.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.bravonex.app.R;
import com.bravonex.app.iab.billing.IabCallbacks;
import com.bravonex.app.iab.billing.IabManager;
import com.bravonex.app.store.viewmodel.StoreViewModel;
import com.bravonex.baselib.common.RunnableQueue;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The store (a missing class: written from its callers): one page per kind of pack (stickers,
 * filters, backgrounds, poster templates, fonts), each a StoreBaseFragment that lists the packs
 * from the app server, with the search and the manager of downloaded packs in its bar. The tab
 * extra picks the first page by the kind's code (0 stickers, 2 filters, 3 backgrounds, 4 posters,
 * 6 fonts, the codes the store pages hand on to the photo picker); the Play billing client
 * queried for the pages' paid packs lives as long as the screen.
 */
public class StoreActivity extends AppCompatActivity {
    static final int TAB_STICKER = 0;
    static final int TAB_FILTER = 2;
    static final int TAB_BACKGROUND = 3;
    static final int TAB_POSTER = 4;
    static final int TAB_FONT = 6;
    /** The manager, which answers 110 when a pack is used there and there is an editor to go back to, 111 with the picker it chose. */
    private static final int REQUEST_MANAGER = 2;
    private static final int[] TABS = {TAB_STICKER, TAB_FILTER, TAB_BACKGROUND, TAB_POSTER, TAB_FONT};

    /** Events the store's pages send to the screen through StoreViewModel. */
    public static class StoreEvents {
        public static class BottomBarHideEvent {
        }

        public static class TitleEvent {
            public final String title;

            public TitleEvent(String title) {
                this.title = title;
            }
        }
    }

    private AppBarLayout appBarLayout;
    private IabManager purchaseHelper;
    private final List<StoreBaseFragment> pages = new ArrayList<>();
    private int entryType;

    public static void startWithOptions(Activity activity, int tab, int source, boolean fromMainPage,
            boolean fromEditor, boolean fromVideoProcess, Class<?> returnTo, boolean openSearch, int materialType) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, StoreActivity.class);
        intent.putExtra("tab", tab);
        intent.putExtra("source", source);
        intent.putExtra("is_from_main_page", fromMainPage);
        intent.putExtra("from_editor", fromEditor);
        intent.putExtra("from_video_process", fromVideoProcess);
        if (returnTo != null) {
            intent.putExtra("return_to", returnTo.getName());
        }
        intent.putExtra("open_search", openSearch);
        intent.putExtra("material_type", materialType);
        activity.startActivity(intent);
    }

    /** Opens the store at a page for a result (the text panel's font store, request 1000). */
    public static void startForResult(Activity activity, int tab, int requestCode) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, StoreActivity.class);
        intent.putExtra("tab", tab);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_activity);
        appBarLayout = findViewById(R.id.store_app_bar);
        purchaseHelper = new IabManager(this, new IabCallbacks.IabListener() {
        }, new RunnableQueue());
        purchaseHelper.connect();

        Intent intent = getIntent();
        boolean fromMainPage = intent.getBooleanExtra("is_from_main_page", false);
        byte storeType = (byte) intent.getIntExtra("source", 0);
        for (int tab : TABS) {
            StoreBaseFragment page = createPage(tab);
            page.setStoreType(storeType);
            // Opened from the main page there is no editor to go back to, so using a pack opens
            // the photo picker instead.
            page.setAllowImageSelect(fromMainPage);
            pages.add(page);
        }

        ViewPager pager = findViewById(R.id.store_pager);
        pager.setOffscreenPageLimit(TABS.length - 1); // the sticker page uses a pack from the search, whichever page shows
        // the pages the system restored after a turn have no store type or picker choice: they go
        FragmentTransaction restored = getSupportFragmentManager().beginTransaction();
        for (Fragment page : getSupportFragmentManager().getFragments()) {
            if (page instanceof StoreBaseFragment) {
                restored.remove(page);
            }
        }
        restored.commitNowAllowingStateLoss();
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @Override
            public Fragment getItem(int position) {
                return pages.get(position);
            }

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return pages.get(position).getTitle(StoreActivity.this, true);
            }
        });
        TabLayout tabs = findViewById(R.id.store_tabs);
        tabs.setupWithViewPager(pager);
        for (int i = 0; i < pages.size(); i++) {
            tabs.getTabAt(i).setIcon(pages.get(i).getIconResId());
        }
        int tab = intent.getIntExtra("tab", -1);
        for (int i = 0; i < TABS.length; i++) {
            if (TABS[i] == tab) {
                pager.setCurrentItem(i, false);
            }
        }

        TextView title = findViewById(R.id.store_title);
        new ViewModelProvider(this).get(StoreViewModel.class).getTitleEvent()
                .observe(this, event -> title.setText(event.title));
        findViewById(R.id.store_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.store_search).setOnClickListener(v -> SearchActivity.start(this, (byte) 36));
        findViewById(R.id.store_manager).setOnClickListener(v -> StoreManagerActivity.startForResult(this, fromMainPage, REQUEST_MANAGER));
        if (savedInstanceState == null && intent.getBooleanExtra("open_search", false)) {
            SearchActivity.start(this, storeType);
        }
    }

    private static StoreBaseFragment createPage(int tab) {
        switch (tab) {
            case TAB_STICKER:
                return new StoreStickerFragment();
            case TAB_FILTER:
                return new StoreFilterFragment();
            case TAB_BACKGROUND:
                return new StoreBackgroundFragment();
            case TAB_POSTER:
                return new StorePosterFragment();
            default:
                return new StoreFontFragment();
        }
    }

    /** A pack used from the search (its tag set there) is used as the sticker page's "Use" does; one used in the manager goes back. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SearchActivity.REQUEST_USE && resultCode == RESULT_OK) {
            // after the pager's first layout: a store rebuilt under the search has no pages made yet
            findViewById(R.id.store_pager).post(() -> pages.get(0).openPhotoSelector(false, TAB_STICKER));
        } else if (requestCode == REQUEST_MANAGER && resultCode == 110) {
            onBackPressed(); // a pack used in the manager goes back to the editor, as the pages' Use does
        } else if (requestCode == REQUEST_MANAGER && resultCode == 111) {
            startActivity(data);
            finish(); // going back from the picker skips the store to the main page, as the pages' Use does
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (purchaseHelper != null) {
            purchaseHelper.disconnect();
            purchaseHelper = null;
        }
    }

    public AppBarLayout getAppBarLayout() {
        return appBarLayout;
    }

    /** The billing client the pages query their paid packs' state from. */
    public IabManager getPurchaseHelper() {
        return purchaseHelper;
    }

    /** How the store was entered; 0 for the app's own entries (no home banner opens it). */
    public int getEntryType() {
        return entryType;
    }

    public int getLaunchMode() {
        return entryType;
    }
}
