package com.bravonex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.bravonex.app.common.EditorConfig;
import com.bravonex.app.databinding.MainBinding;
import com.bravonex.app.gdpr.AbstractGdprTermsUpdateDialog;
import com.bravonex.app.gdpr.GdprDialogProvider;
import com.bravonex.app.store.ui.PosterTemplateActivity;
import com.bravonex.app.home.HomepageMainFragment;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.usage.DialogQueue;
import com.bravonex.app.usage.RateDialogManager;
import com.bravonex.app.release.ImageSelectorBase;
import com.bravonex.app.release.ParentActivity;
import com.bravonex.app.release.PhotoSelectorActivity;
import com.bravonex.app.release.PhotoSelectorWithLayoutActivity;
import com.bravonex.baselib.AppConfig;
import com.bravonex.baselib.launch.FirstLaunchTracker;
import com.bravonex.baselib.release.GdprCheckUtils;
import com.bravonex.cloudlib.sns.main.MainBaseFragment;

import java.lang.ref.WeakReference;

/**
 * The main page: SplashActivity opens it with the launch intent's action, data and extras. Its
 * pager hosts the home page (HomepageMainFragment), whose cards call back here to open the
 * features; it also takes the try-again requests that the result page sends back. Like the app's
 * other pages it is a ParentActivity (the premium dialog of the home page hides its host's logo).
 */
public class MainPageActivity extends ParentActivity {
    /** Result codes the result page finishes with (PreviewCardHolder, ShareResultController). */
    static final int RESULT_TRY_AGAIN = 34833;
    static final int RESULT_SHARE_DONE = 34816;
    /** The rating prompt's node in the DialogQueue. */
    static final int DIALOG_RATING = 1;

    private MainBinding binding;
    private boolean blocked;
    /** The try-again extras (filter, tab, selection mode, watermark) the reopened feature gets. */
    private Bundle tryAgainExtras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.photo_niam);
        binding.viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return new HomepageMainFragment();
            }

            @Override
            public int getCount() {
                return 1;
            }
        });
        // SplashActivity tells a first launch by this key.
        if (FirstLaunchTracker.getInstance().isFirstLaunch()) {
            getSharedPreferences("MainPage", MODE_PRIVATE).edit().putInt("Main_Version", getVersionCode()).apply();
        }
        if (savedInstanceState == null && !showGdprTermsIfNeeded()) {
            RateDialogManager.getInstance().recordLaunch();
            handleIntent(getIntent());
            if (!blocked) {
                showQueuedDialogs();
            }
        }
    }

    /**
     * Where GDPR applies and the current terms are not accepted, the terms dialog asks first (and
     * the launch's request waits); true when it shows.
     */
    private boolean showGdprTermsIfNeeded() {
        if (!GdprCheckUtils.isGdprRequired() || GdprCheckUtils.isGdprPassed(this)) {
            return false;
        }
        AbstractGdprTermsUpdateDialog dialog = GdprDialogProvider.Companion.createDialog(this);
        return dialog.showDialog(this, dialog);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // a new intent comes before onResume, and no page opens while the main page comes back
        blocked = false;
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        blocked = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((resultCode == RESULT_TRY_AGAIN || resultCode == RESULT_SHARE_DONE) && data != null) {
            blocked = false;
            handleIntent(data);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment page = getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + binding.viewPager.getId() + ":" + binding.viewPager.getCurrentItem());
        if (page instanceof MainBaseFragment && ((MainBaseFragment) page).isBackHandled()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * The launcher shortcuts (AppConfig) open the grid or the editor; a try-again request opens
     * again the feature the result page came from, handing its extras on.
     */
    void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (AppConfig.INSTANCE.getGridShortcut().equals(action)) {
            openGridPage();
        } else if (AppConfig.INSTANCE.getEditShortcut().equals(action)) {
            openEditPage();
        } else if (intent.hasExtra("try_again_fun")) {
            tryAgainExtras = intent.getExtras();
            tryAgain(intent.getByteExtra("try_again_fun", (byte) 0));
            tryAgainExtras = null;
        }
    }

    /**
     * The function codes are EditStatsReport's page types: 4 grid (a video grid too), 5 single
     * edit (an Edit card's clip too), 6 edit mode 6, 7 scrapbook, 8 poster, 21 batch, 22 watermark
     * (edited like a single photo).
     */
    private void tryAgain(byte function) {
        switch (function) {
            case 4:
            case 6:
                openGridPage();
                break;
            case 5:
            case 22:
                openEditPage();
                break;
            case 7:
                openScrapbookPage();
                break;
            case 8:
                openPosterPage(-1, -1, null);
                break;
            case 21:
                openBatchPage();
                break;
            default:
                break;
        }
    }

    private int getVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /** True while a feature page is being opened, so a second tap opens nothing. */
    public boolean isBlocked() {
        return blocked || isFinishing();
    }

    /**
     * The home page's settings icon: disabled, it opens the feedback menu (settings, share,
     * feedback) under it, and is enabled again when the menu closes.
     */
    public void setSettingsEnabled(boolean enabled) {
        View icon = findViewById(R.id.main_feature_settings);
        icon.setEnabled(enabled);
        if (enabled) {
            return;
        }
        FeedbackPopupMenu menu = new FeedbackPopupMenu(this, false, true, false, 0, 0, true);
        menu.setAnchorView(icon);
        menu.show(true);
        menu.popupWindow.setOnDismissListener(() -> icon.setEnabled(true));
    }

    /** The queued prompts: the rating dialog when RateDialogManager's counters say so. */
    private void showQueuedDialogs() {
        DialogQueue.getInstance().addNode(DIALOG_RATING, () -> {
            RateDialogManager rating = RateDialogManager.getInstance();
            if (!rating.shouldShow()) {
                return false;
            }
            rating.showDialog(this, (byte) 0);
            return true;
        });
        DialogQueue.getInstance().showQueued(new WeakReference<>(this));
    }

    /** A grid collage: the picker, then the editor lays the picks out in a grid. */
    public void openGridPage() {
        openPicker(0, false);
    }

    public void openEditPage() {
        openPicker(EditorConfig.MODE_SINGLE, false);
    }

    /** A scrapbook: the picker, then the editor places the picks freely. */
    public void openScrapbookPage() {
        openPicker(EditorConfig.MODE_FREE, false);
    }

    /** Batch editing: up to ten photos edited one after another in the single-photo mode. */
    public void openBatchPage() {
        openPicker(EditorConfig.MODE_SINGLE, true);
    }

    /**
     * Opens the photo picker for a feature: the feature's edit mode, a fresh ImageContainer with
     * that mode's pick limit, and the picker with layouts where that applies.
     */
    private void openPicker(int editMode, boolean batch) {
        if (isBlocked()) {
            return;
        }
        blocked = true;
        EditorConfig.editMode = editMode;
        EditorConfig.setSourceTag(null); // a new collage: a store pack's Use that no panel took opens no panel on its pack
        EditorConfig.modeGrid = 0; // not the store's poster, which sets its mode 4 for the edit report's source
        ImageContainer container = ImageContainer.getInstance();
        container.setBatchProcessingMode(batch);
        container.reset();
        container.setMultiSelect(editMode != EditorConfig.MODE_SINGLE || batch);
        container.setImages(null);
        Intent intent = new Intent(this, container.isEnableImageSelectWithLayout()
                ? PhotoSelectorWithLayoutActivity.class : PhotoSelectorActivity.class);
        intent.putExtra(ImageSelectorBase.EXTRA_SELECT_MODE, batch
                ? ImageSelectorBase.SelectMode.SELECT_FOR_IMAGE_ITEMS : ImageSelectorBase.SelectMode.SELECT_FOR_ALL_ITEMS);
        if (tryAgainExtras != null) {
            intent.putExtras(tryAgainExtras);
        }
        startActivity(intent);
    }

    /** The poster page, in the template edit mode: the template packs to lay photos out with. */
    public void openPosterPage(int templateId, int groupId, String source) {
        if (isBlocked()) {
            return;
        }
        blocked = true;
        EditorConfig.editMode = EditorConfig.MODE_TEMPLATE;
        EditorConfig.setSourceTag(null); // as openPicker clears it
        ImageContainer.getInstance().setBatchProcessingMode(false); // as the other cards set theirs
        ImageContainer.getInstance().reset(); // a fresh ImageContainer, as the picker's cards have it
        ImageContainer.getInstance().setImages(null);
        PosterTemplateActivity.start(this);
    }
}
