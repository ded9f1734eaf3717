package com.bravonex.app.release;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.R;
import com.bravonex.app.cloud.layouts.CloudLayoutsPackage;
import com.bravonex.app.common.EditorConfig;
import com.bravonex.app.common.LayoutResourcesViewModel;
import com.bravonex.app.iab.PremiumService;
import com.bravonex.app.common.util.DisplayUtils;
import com.bravonex.app.grids.GridItemInfo;
import com.bravonex.app.release.imageselector.ImageSelectorCardFragment;
import com.bravonex.app.release.layoutpreview.LayoutPreviewAdapter;
import com.bravonex.app.release.model.MaterialLayoutInfo;
import com.bravonex.app.release.model3.CustomGridLayout;
import com.bravonex.app.resources.layout.LayoutResourceManager;
import com.bravonex.app.usage.CustomGridLayoutLoader;
import com.bravonex.app.videogrid.VideoGridUtils;
import com.bravonex.app.release.imageselector.SearchResult;
import com.bravonex.app.release.imageselector.UnSplashImageSelectorFragment;
import com.bravonex.app.release.imageselector.UnsplashSearchService;
import com.bravonex.baselib.bitmap.BitmapUtils;
import com.bravonex.baselib.common.ToastUtils;
import com.bravonex.baselib.config.RemoteConfigUtils;
import com.bravonex.baselib.prefs.AppPrefs;
import com.bravonex.baselib.premium.PremiumStateProvider;
import com.bravonex.baselib.resources.ResourceStateUtils;
import com.bravonex.baselib.unsplash.UnsplashConfig;
import com.bravonex.baselib.unsplash.apiservice.UnsplashRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.Continuation;

/**
 * The picker with layouts: besides the device's media it lists Unsplash photos (searched and
 * paged, imported into the picks when chosen), and its cells carry a remove button.
 */
public class PhotoSelectorWithLayoutActivity extends ImageSelectorBase implements UnsplashSearchService {

    /** Told when a chosen remote photo has been imported, or could not be. */
    public interface PreviewCallback {
        void onImageDownloaded(String path);

        void onDownloadFailed();
    }

    private UnSplashImageSelectorFragment unsplashCard;
    /** The layout strip: the layouts for the picked count, drawn with the picks. */
    private RecyclerView layoutStrip;
    private LayoutPreviewAdapter layoutAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutStrip = findViewById(R.id.picker_layout_strip);
        layoutStrip.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        layoutAdapter = new LayoutPreviewAdapter(this);
        layoutAdapter.setListener(this::onLayoutSelected);
        layoutStrip.setAdapter(layoutAdapter);
        refreshLayouts();
    }

    /** Shows the layouts for the picked count (the strip hides with no picks). */
    private void refreshLayouts() {
        if (layoutAdapter == null) {
            return;
        }
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        // one per pick, in pick order: a clip's first frame, a plain cell where none is read
        for (ImageParams image : selectedImages) {
            Bitmap bitmap = image.isVideo ? VideoGridUtils.getFrameBitmap(image)
                    : BitmapUtils.getInstance().correctOrientation(BitmapFactory.decodeFile(image.path, options), image.path);
            bitmaps.add(bitmap != null ? bitmap : Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        }
        layoutStrip.setVisibility(bitmaps.isEmpty() ? View.GONE : View.VISIBLE);
        if (!bitmaps.isEmpty()) {
            int size = DisplayUtils.dpToPx(this, 125.0F);
            layoutAdapter.loadLayouts(this, bitmaps, 10, size, size, false, null);
        }
    }

    /**
     * A layout of the strip takes the picks on to the editor in it; "more" goes on as they are. A
     * downloaded custom-shape grid (a promoted cloud layout, flagged selected by the strip) goes on
     * as the editor's custom grid (edit mode 20) with the layout file unpacked with it, unless it is
     * a paid one still locked (the unlock dialog shows, as in the more-layouts page).
     */
    private void onLayoutSelected(GridItemInfo layout, boolean premium) {
        if (layout != null && layout.isSelected()) {
            MaterialLayoutInfo info = new MaterialLayoutInfo(CloudLayoutsPackage.fromGridItemInfo(layout).toRepoLayoutInfo());
            if (ResourceStateUtils.isDownloadableType(info) && !ResourceStateUtils.isLockedForUser(info,
                    PremiumStateProvider.get().getValue(), PremiumService.getIns().getPremiumPayInfo())) {
                PremiumDialogHelper.instance.showPremiumDialog((byte) 48, (byte) 7, "diy_" + info.id, null, false, getSupportFragmentManager());
                return;
            }
            List<CustomGridLayout> custom = CustomGridLayoutLoader.loadCustomGridLayout(this,
                    LayoutResourceManager.getInstance().getInfoDirPath(info));
            if (custom == null || custom.isEmpty()) {
                return;
            }
            LayoutResourcesViewModel.instance.putCustomGridLayout(info.product_id, custom.get(0));
            ImageContainer.getInstance().setApplyCustomLayoutPackageIndex(info.product_id);
            EditorConfig.editMode = 20;
        } else if (layout != null) {
            ImageContainer.getInstance().setSelectedLayout(layout);
            ImageContainer.getInstance().setLayoutPackageIndex(layout.getLayoutIdOrProductId());
            ImageContainer.getInstance().setLayoutResized(false); // a new layout: no dragged edges kept
            AppPrefs.getInstance().setUsedLayoutId(selectedImages.size(), layout.getLayoutIdOrProductId());
        }
        tryAcceptSelection(true);
    }

    @Override
    protected String getLayoutStyleName() {
        return "ImageSelectorWithLayout";
    }

    @Override
    protected List<String> getTabs() {
        List<String> tabs = super.getTabs();
        // The Unsplash tab shows where the cloud config turns it on.
        if (selectMode != SelectMode.SELECT_FOR_VIDEO_ITEMS && RemoteConfigUtils.isUnsplashTabEnabled()) {
            tabs.add("tab_unsplash");
        }
        return tabs;
    }

    @Override
    protected ImageSelectorCardFragment createCard(String tab) {
        if ("tab_unsplash".equals(tab)) {
            unsplashCard = new UnSplashImageSelectorFragment();
            return unsplashCard;
        }
        return super.createCard(tab);
    }

    @Override
    protected void refreshCard(ImageSelectorCardFragment card) {
        if (card == unsplashCard) {
            if (!unsplashCard.getItems().isEmpty()) {
                unsplashCard.setItems(unsplashCard.getItems());
            }
        } else {
            super.refreshCard(card);
        }
    }

    /** The media of the tab shown. */
    public ArrayList<AbstractItemHolder.ItemData> getMediaList() {
        return itemsForTab(getCurrentTab());
    }

    public ArrayList<AbstractItemHolder.ItemData> getUnsplashList() {
        return unsplashCard == null ? null : unsplashCard.getItems();
    }

    public void removePhoto(String path) {
        removeImage(path);
    }

    @Override
    protected void onSelectionChanged() {
        if (unsplashCard != null) {
            for (AbstractItemHolder.ItemData item : unsplashCard.getItems()) {
                item.selectCount = countOf(item.path);
            }
        }
        super.onSelectionChanged();
        refreshLayouts();
    }

    /** The Unsplash grid reached its end: its next page is loaded. */
    public void onScrolledToBottom() {
        if (unsplashCard != null && "tab_unsplash".equals(getCurrentTab())) {
            unsplashCard.loadNextPage();
        }
    }

    /** Opens the Unsplash search; it resumes the continuation with the result the user picks. */
    @Override
    public void search(String query, Continuation<? super SearchResult> continuation) {
        UnSplashSearchFragment fragment = new UnSplashSearchFragment();
        fragment.setKeyword(query);
        fragment.setPendingContinuation((Continuation<SearchResult>) continuation);
        showPanel(fragment);
    }

    @Override
    public void onItemClick(AbstractItemHolder.ItemData item, String tab) {
        if ("tab_unsplash".equals(tab) && item != null && URLUtil.isValidUrl(item.path)) {
            importUnsplash(item, null);
        } else {
            super.onItemClick(item, tab);
        }
    }

    @Override
    public void updateItem(ImageParams image, String tab) {
        if (image != null && "tab_unsplash".equals(tab) && URLUtil.isValidUrl(image.name)) {
            AbstractItemHolder.ItemData item = findUnsplashItem(image.name);
            PreviewCallback callback = (PreviewCallback) getSupportFragmentManager().findFragmentByTag(TAG_PREVIEW);
            if (item != null) {
                importUnsplash(item, callback);
            } else if (callback != null) {
                callback.onDownloadFailed();
            }
        } else {
            super.updateItem(image, tab);
        }
    }

    private AbstractItemHolder.ItemData findUnsplashItem(String url) {
        List<AbstractItemHolder.ItemData> items = getUnsplashList();
        if (items != null) {
            for (AbstractItemHolder.ItemData item : items) {
                if (TextUtils.equals(url, item.path) || TextUtils.equals(url, item.name)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Imports an Unsplash photo: its regular-size image is saved under the Unsplash folder, the
     * download is reported to Unsplash, and the saved file is picked.
     */
    void importUnsplash(final AbstractItemHolder.ItemData item, final PreviewCallback callback) {
        if (!canAddImage()) {
            if (callback != null) {
                callback.onDownloadFailed();
            }
            return;
        }
        final File target = new File(UnsplashConfig.Companion.getPhotoFilePath(item.unsplashId));
        String url = TextUtils.isEmpty(item.name) ? item.path : item.name;
        downloadTo(url, target, path -> {
            if (path == null) {
                if (callback != null) {
                    callback.onDownloadFailed();
                }
                ToastUtils.showResource(this, R.string.photo_deliaf_daolnwod_esab);
                return;
            }
            if (item.subtitle != null) {
                UnsplashRepository.INSTANCE.triggerDownloadFromJava(item.subtitle);
            }
            item.path = path;
            addImage(path);
            if (callback != null) {
                callback.onImageDownloaded(path);
            }
        });
    }
}
