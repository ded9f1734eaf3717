/*
 * Shows the editor's horizontal strip of collage layout thumbnails for the current image count.
 * Built-in grid layouts come first, followed by custom layouts listed by MoreLayoutViewModel.
 * Tapping a built-in thumbnail either opens a premium dialog or applies the layout through the
 * activity's bgController and switches the edit mode. Tapping a custom thumbnail either opens a
 * premium dialog, posts LoadCustomLayout when the layout is already installed, or starts a
 * download tracked by session id. LiveData observers for purchases, resource loading, the custom
 * list, downloads and secondary layout events rebuild the strip through refreshGrid, and
 * selectedTag records which thumbnail is highlighted. onAttach must set imageCount before onCreate
 * runs loadGridLayouts, which closes the fragment when the count is zero.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bravonex.app.R;
import com.bravonex.app.common.DeviceInfo;
import com.bravonex.app.common.EditorConfig;
import com.bravonex.app.common.LayoutResourcesViewModel;
import com.bravonex.app.common.LayoutResult;
import com.bravonex.app.common.util.DisplayUtils;
import com.bravonex.app.common.util.NetworkUtils;
import com.bravonex.app.grids.GridItemInfo;
import com.bravonex.app.grids.GridLayouts;
import com.bravonex.app.iab.PremiumService;
import com.bravonex.app.iab.PurchaseState;
import com.bravonex.app.infoc.report.ShareReportFields;
import com.bravonex.app.release.model.MaterialLayoutInfo;
import com.bravonex.app.release.model.MoreLayoutViewModel;
import com.bravonex.app.release.model.PickerItem;
import com.bravonex.app.release.viewmodel.LayoutViewModel;
import com.bravonex.app.release.viewmodel.event.LayoutEvent;
import com.bravonex.app.resources.layout.LayoutResourceManager;
import com.bravonex.baselib.common.CommonBaseFragment;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.config.Logger;
import com.bravonex.baselib.config.SetWrapper;
import com.bravonex.baselib.prefs.LayoutIdCache;
import com.bravonex.baselib.purchase.PurchasedMaterialLiveData;
import com.bravonex.baselib.resources.PackGridResourceInfo;
import com.bravonex.baselib.resources.ResourceStateUtils;
import com.bravonex.baselib.stat.event.PurchaseEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Lifecycle order matters here: onAttach fills imageCount, onCreate loads layouts and registers
 * observers, and onCreateView inflates the strip. Later rebuilds reuse the root view stored in
 * onCreateView.
 */
public class FragmentLayout extends CommonBaseFragment{
    /**
     * Number of built-in layouts to inflate. It is taken from gridLayouts.getSize() and forced to
     * 0 when there are 16 or more images, because the strip is then left empty.
     */
    private int gridCount;
    /**
     * List of layout ids shared through ImageContainer. It is filled once by
     * prepareRandomIndexList with the ids that pass shouldIncludeItem.
     */
    private SetWrapper<String> randomIndexList;

    /**
     * Id of the highlighted thumbnail. Built-in items use getLayoutIdOrProductId and custom items
     * use product_id; setSelectedState resolves both kinds.
     */
    private String selectedTag = "";
    private View rootView;
    private ViewGroup container;
    private View focusView;
    private HorizontalScrollView rightPanel;
    private boolean isInitialized = false;
    private int screenWidth;
    private int itemSize;
    /**
     * Stays 0 when ImageContainer has no images, and loadGridLayouts then closes the fragment. In
     * batch mode it is 1, and otherwise it is the length of the image array.
     */
    private int imageCount;
    /**
     * Holds both built-in and custom thumbnail views. gridItems, in contrast, holds only the
     * built-in GridItemInfo entries, in the same order as the built-in views.
     */
    private ArrayList<View> gridViews = new ArrayList<>();
    private ArrayList<GridItemInfo> gridItems = new ArrayList<>();
    private GridLayouts gridLayouts;
    private String currentPack = null;
    private ViewGroup bgthumbPanel;
    private MoreLayoutViewModel moreViewModel = null;
    private LayoutViewModel layoutViewModel= null;
    /**
     * Stays null until the layout list reports success. When it is null, populateGrid adds no
     * custom thumbnails.
     */
    private ArrayList<PickerItem.GridPickerItem> customItems = null;
    /**
     * Maps product_id to custom thumbnail views so that selection and download updates can find
     * them. populateGrid does not clear this map; a rebuild replaces each entry whose product id
     * appears again.
     */
    private HashMap<String, View> productViews = new HashMap<>();
    private PurchaseState purchaseState;

    private EditorActivity activity;

    /**
     * Set by markAltSource. It makes getSourceType return the alternate source byte used in
     * premium dialogs and purchase reports.
     */
    private boolean useAlternateSource = false;

    @Override
    public void onAttach(Activity activity) {
        // The cast assumes the host is an EditorActivity; any other host throws a
        // ClassCastException here.
        this.activity = (EditorActivity)activity;
        if (ImageContainer.getInstance().getImages() != null) {
            ImageContainer imageContainer = ImageContainer.getInstance();
            // Batch processing counts as a single image, so it gets the layouts for one photo.
            if (imageContainer.isBatchProcessingMode()) {
                imageCount = 1;
            } else {
                imageCount = ImageContainer.getInstance().getImages().length;
            }
        }
        super.onAttach(activity);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load layouts
        moreViewModel = ViewModelProviders.of(this).get(MoreLayoutViewModel.class);
        if (getActivity()!=null) {
            layoutViewModel = ViewModelProviders.of(getActivity()).get(LayoutViewModel.class);
        }
        // This call depends on the imageCount set in onAttach; a zero count makes it pop the back
        // stack instead of loading.
        loadGridLayouts();

        subscribeToPurchases();


        // The custom list loads only outside video grid mode, and only when editMode is 20 or 0,
        // or when it is 5 without batch processing.
        boolean shouldLoadList = !ImageContainer.getInstance().isVideoGridMode()
                && (EditorConfig.editMode == 20
                || EditorConfig.editMode == 0
                || ( EditorConfig.editMode == 5 && !ImageContainer.getInstance().isBatchProcessingMode()));

        if (shouldLoadList){
            loadLayoutList();
        }

        // observe layout download state
        observeDownloads();

        observeLayoutEvents();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns true when no layouts are loaded, when currentPack is null, or when
     * LayoutResourcesViewModel reports that currentPack is not its current pack. Each purchase
     * change and each load-state change calls this check first.
     */
    private boolean needsReload() {
        if (gridLayouts == null) {
            return true;
        } else if (currentPack == null) {
            return true;
        } else if (!LayoutResourcesViewModel.instance.isCurrentPack(this.currentPack)) {
            return true;
        }

        return false;
    }

    /**
     * Picks mode 1 for video grid or batch processing and mode 0 otherwise, then asks
     * LayoutResourcesViewModel for the layouts that match the mode and image count. Only mode 0
     * gets the configured order. A null result removes the fragment and pops the back stack;
     * otherwise gridCount takes the layout count.
     */
    private void loadGridLayouts() {
        // With no images there is nothing to lay out. The fragment closes and gridLayouts keeps
        // its previous value.
        if (imageCount == 0) {
            closeFragment();
            return;
        }

        int mode;
        if (ImageContainer.getInstance().isVideoGridMode() || ImageContainer.getInstance().isBatchProcessingMode()) {
            mode = 1;
        } else {
            mode = 0;
        }

        gridLayouts = LayoutResourcesViewModel.instance.getGridLayouts(mode, imageCount);

        if (mode == 0 && gridLayouts != null) {
            // apply layout order config and photo count restriction.
            gridLayouts.applyLayoutOrder(imageCount);
        }

        if (gridLayouts == null) {
            try {
                // Any exception from the removal is swallowed so that closeFragment still runs.
                getFragmentManager().beginTransaction().remove(this).commit();
            } catch (Exception e) {
            }
            closeFragment();

        } else {
            this.gridCount = gridLayouts.getSize();
        }
    }

    private void closeFragment() {
        // popBackStack is skipped when the fragment is detached or the activity is already
        // finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    private void subscribeToPurchases() {
        // The current value is stored before observing so that shouldIncludeItem has a purchase
        // state as soon as the grid is built. LiveData may then deliver the same value again to
        // onChanged.
        PurchaseState initial = PurchasedMaterialLiveData.getPurchasedMaterialLiveData().getValue();
        purchaseState = initial;
        // Reload layouts whenever purchase state changes
        PurchasedMaterialLiveData.getPurchasedMaterialLiveData().observe(this, new Observer<PurchaseState>() {
            @Override
            public void onChanged(PurchaseState purchaseState) {
                onPurchaseChanged(purchaseState);
            }

            public void onPurchaseChanged(PurchaseState pchsState) {
                purchaseState = pchsState;
                // The grid is rebuilt only when the layout source needs reloading; the new
                // purchase state is stored either way.
                if (needsReload()) {
                    loadGridLayouts();
                    // force refresh layout data
                    refreshGrid();
                }
            }
        });

        // Resource load results use the same needsReload test; the result object itself is not
        // inspected.
        LayoutResourcesViewModel.instance.getLoadState().observe(this, loadResult -> onLayoutsLoaded(loadResult));
    }

    private void onLayoutsLoaded(LayoutResult loadResult) {
        if (needsReload()) {
            loadGridLayouts();
            refreshGrid();
        }
    }

    private void loadLayoutList() {
        // Starts the list load with an empty first argument and the image count. The observer
        // registered next receives the result.
        moreViewModel.loadLayoutList("", imageCount);
        moreViewModel.getLayoutList().observe(this, new Observer<MoreLayoutViewModel.LayoutListResult>() {
            @Override
            public void onChanged(MoreLayoutViewModel.LayoutListResult layoutListResult) {
                onListChanged(layoutListResult);
            }

            public void onListChanged(MoreLayoutViewModel.LayoutListResult loadResult) {
                // Results other than LayoutListSuccess are ignored. A success carrying an empty
                // list still replaces customItems but triggers no rebuild.
                if (loadResult == null) {
                    return;
                }

                if (loadResult instanceof MoreLayoutViewModel.LayoutListResult.LayoutListSuccess) {
                    MoreLayoutViewModel.LayoutListResult.LayoutListSuccess success = (MoreLayoutViewModel.LayoutListResult.LayoutListSuccess) loadResult;
                    setCustomItems(success);

                    if (customItems != null && customItems.size() > 0) {
                        refreshGrid();
                    }
                }
            }
        });
    }

    private void setCustomItems(MoreLayoutViewModel.LayoutListResult.LayoutListSuccess success) {
        this.customItems = success.getCustomLayouts();
    }

    /**
     * Rebuilds the whole strip from gridLayouts and customItems and returns rootView unchanged. It
     * is called by onCreateView and by refreshGrid. The early return leaves the existing views in
     * place when the activity is gone or no layouts are loaded.
     */
    private View populateGrid(View rootView, ViewGroup container) {
        if (activity == null || activity.isFinishing() || gridLayouts == null) {
            return rootView;
        }
        gridViews.clear();
        gridItems.clear();
        focusView = null;

        LayoutInflater inflater = LayoutInflater.from(activity);
        bgthumbPanel = rootView.findViewById(R.id.bgthumb_panel);
        // Old thumbnails are removed first so that repeated refreshes do not append duplicates.
        bgthumbPanel.removeAllViews();
        rightPanel = rootView.findViewById(R.id.cb_right_panel);

        // itemSize and screenWidth are kept in fields because scrollIntoView uses them to decide
        // how far to scroll.
        itemSize = (int) getResources().getDimension(R.dimen.photo_meti_tuoyal_lianbmuht_dirg);
        screenWidth = DisplayUtils.getScreenWidth(activity.getApplicationContext());

        // load last selected pack; a built-in layout is named as the loader resolves it, so the
        // default key (or an id unknown for this count) marks the first layout
        selectedTag = ImageContainer.getInstance().getLayoutPackageIndex();
        // In free layout mode and in template mode, the raw package index from ImageContainer is
        // kept as the selected tag.
        if (!EditorConfig.isFreeLayoutMode() && EditorConfig.editMode != EditorConfig.MODE_TEMPLATE) {
            selectedTag = gridLayouts.getLayoutByPackage(selectedTag).getLayoutIdOrProductId();
        }
        Logger.debug("last_selected_package " + selectedTag);

        if (imageCount > 1) {
            ImageContainer.getInstance().isVideoGridMode();
        }

        // add grid views
        if (imageCount < 16) {
            randomIndexList = ImageContainer.getInstance().getRandomIndexList();
            // Builds the shared id list only if ImageContainer does not already hold a non-empty
            // one.
            prepareRandomIndexList();

            // Each built-in thumbnail is square at itemSize. It gets its string tag in
            // bindGridItem and uses gridClickListener.
            for (int index = 0; index < gridCount; index++) {
                View itemView = inflater.inflate(R.layout.photo_meti_tuoyal_dirg_lianbmuht, container, false);
                GridItemInfo gridItem = gridLayouts.getLayout(index);
                itemView.setLayoutParams(new ViewGroup.LayoutParams(itemSize, itemSize));
                bindGridItem(itemView, gridItem);
                itemView.setOnClickListener(gridClickListener);
                bgthumbPanel.addView(itemView);
                gridViews.add(itemView);
                gridItems.add(gridItem);
            }

            // Custom thumbnails are skipped in video grid mode. They carry their GridPickerItem as
            // the tag, which is why they use moreClickListener rather than the string-tag handler.
            if (!ImageContainer.getInstance().isVideoGridMode()) {
                if (customItems != null) {
                    for (PickerItem.GridPickerItem item : customItems) {
                        View itemView = inflater.inflate(R.layout.photo_meti_tuoyal_dirg_lianbmuht, container, false);
                        itemView.setLayoutParams(new ViewGroup.LayoutParams(itemSize, itemSize));
                        bindCustomItem(itemView, item);
                        itemView.setOnClickListener(moreClickListener);
                        bgthumbPanel.addView(itemView);
                        gridViews.add(itemView);
                        if (item.getLayoutInfo() != null) {
                            // Registering the view by product id lets setSelectedState and
                            // download progress updates reach this thumbnail later.
                            productViews.put(item.getLayoutInfo().product_id, itemView);
                        }
                    }
                }
            }
        } else {
            gridCount = 0;
        }

        return rootView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.photo_tuoyal_dirg_tnemgarf, container, false);
        // rootView and container are stored so that refreshGrid can rebuild the strip from
        // observer callbacks. Those observers are owned by this fragment and fire only once it is
        // started, which is after this method runs.
        this.rootView = rootView;
        this.container = container;

        populateGrid(rootView, container);
        // The more button hides the editor menu and opens the full layout list, unless the
        // activity is busy processing.
        rootView.findViewById(R.id.more_btn).setOnClickListener(closeClickListener);
        return rootView;
    }

    private void refreshGrid() {
        populateGrid(this.rootView, this.container);
    }

    /**
     * @param itemView R.layout.photo_meti_tuoyal_dirg_lianbmuht
     * @param gridItem 其中一个grid模板
     */
    private void bindGridItem(View itemView, final GridItemInfo gridItem) {
        final ImageView bgthumb = itemView.findViewById(R.id.bgthumb);

        try {
            String uri = gridItem.getSmallBanner();
            int id = 0;
            if (!TextUtils.isEmpty(uri) && uri.startsWith("drawable://")) {
                id = BitmapLoader.getResourceId(getContext(), uri.replace("drawable://", ""), "drawable", getContext().getPackageName());
            }
            if (id != 0) {
                bgthumb.setImageDrawable(activity.getResources().getDrawable(id));
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        // For layouts in a downloadable state, the premium badge is shown when the resolved pack
        // info is a downloadable type and hidden otherwise. Each shown id is recorded once in the
        // activity's premium-shown map.
        if (gridItem != null && ResourceStateUtils.isDownloadableState(gridItem.getType())) {
            PackGridResourceInfo packGridResourceInfo = new PackGridResourceInfo(LayoutResourcesViewModel.instance.resolveGridItem(gridItem));
            ImageView premiumIcon = (ImageView) itemView.findViewById(R.id.premium2);
            if (ResourceStateUtils.isDownloadableType(packGridResourceInfo)) {
                premiumIcon.setVisibility(View.VISIBLE);

                FragmentActivity anActivity = getActivity();
                if (anActivity instanceof EditorActivity) {
                    HashMap<String, Boolean> shownMap = ((EditorActivity) anActivity).getPremiumShownMap();
                    String layoutIdOrProductId = gridItem.getLayoutIdOrProductId();
                    if (shownMap.containsKey(layoutIdOrProductId) == false) {
                        shownMap.put(layoutIdOrProductId, true);
                    }
                }
            } else {
                premiumIcon.setVisibility(View.GONE);
            }
        }

        if (gridItem != null) {
            // The string tag is what onGridItemClick reads and what setSelectedState finds with
            // findViewWithTag, so it must match selectedTag for the highlight to move.
            itemView.setTag(gridItem.getLayoutIdOrProductId());
            if (gridItem.getLayoutIdOrProductId().equals(selectedTag)) {
                itemView.findViewById(R.id.gridselected).setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Binds one custom thumbnail: preview, premium badge, download progress and highlight. It runs
     * at inflation and again on every download state change for the matching product. Items
     * without layout info are left blank.
     */
    private void bindCustomItem(View itemView, final PickerItem.GridPickerItem gridItem) {
        if (gridItem == null || gridItem.getLayoutInfo() == null) {
            return;
        }

        final ImageView bgthumb = itemView.findViewById(R.id.bgthumb);

        try {
            String previewUrl = gridItem.getLayoutInfo().getPreviewUrl();
            int id = 0;
            if (!TextUtils.isEmpty(previewUrl)) {
                if (previewUrl.startsWith("drawable://")) {
                    id = BitmapLoader.getResourceId(getContext(), previewUrl.replace("drawable://", ""), "drawable", getContext().getPackageName());
                } else {
                    loadImage(getContext(), bgthumb, previewUrl, 0);
                }

                if (id != 0) {
                    bgthumb.setImageDrawable(activity.getResources().getDrawable(id));
                }
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        if (ResourceStateUtils.isDownloadableType(gridItem.getLayoutInfo())) {
            ImageView premiumIcon = itemView.findViewById(R.id.premium2);
            if (ResourceStateUtils.isDownloadableType(gridItem.getLayoutInfo())) {
                premiumIcon.setVisibility(View.VISIBLE);

                FragmentActivity anActivity = getActivity();
                if (anActivity instanceof EditorActivity) {
                    HashMap<String, Boolean> shownMap = ((EditorActivity) anActivity).getPremiumShownMap();
                    // report that the premium layout was shown
                    if (gridItem.getLayoutInfo() != null) {
                        String productId = gridItem.getLayoutInfo().product_id;
                        // The purchase report with action byte 1 is sent only the first time a
                        // product id enters the map, so the rebinds during download progress do
                        // not report again.
                        if (shownMap.containsKey(productId) == false) {
                            shownMap.put(productId, true);
                            PurchaseEvent.reportWithToolSource((byte) 1, getSourceType(), productId, (byte) 7, DeviceInfo.getDeviceType());
                        }
                    }
                }
            } else {
                premiumIcon.setVisibility(View.GONE);
            }
        }


        // The progress bar shows while the item is marked selected, which the download observer
        // sets on start and on progress. Its value comes from sortOrder, where the observer stores
        // the download progress.
        View progressBar = itemView.findViewById(R.id.download_bar_main);
        if (progressBar != null) {
            if (gridItem.isSelected()) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.INVISIBLE);
            }

            ProgressBar bar = progressBar.findViewById(R.id.progress_bar);
            if (bar != null) {
                bar.setProgress(gridItem.getSortOrder());
            }
        }



        // The item object becomes the tag; onCustomItemClick casts it back to GridPickerItem.
        itemView.setTag(gridItem);
        if (gridItem.getLayoutInfo().product_id.equals(selectedTag)) {
            itemView.findViewById(R.id.gridselected).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads a remote preview with Glide: the transformed resource is cached on disk, there is no
     * crossfade, and the image is center-cropped into the view.
     */
    public void loadImage(Context context, ImageView view, String url, int placeholder) {
        Glide.with(context)
                .load(url)
                .placeholder(placeholder)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .dontAnimate()
                .centerCrop()
                .into(view);
    }

    /**
     * Fills ImageContainer's shared list only when it is null or empty, so the first build wins
     * and later rebuilds reuse it. Nothing is done while gridLayouts is null.
     */
    private void prepareRandomIndexList() {
        if (gridLayouts == null) {
            return;
        }

        randomIndexList = ImageContainer.getInstance().getRandomIndexList();
        if (randomIndexList == null || randomIndexList.size() == 0) {
            randomIndexList = new SetWrapper<>();
            for (GridItemInfo gridItem : gridLayouts) {
                if (shouldIncludeItem(gridItem)) {
                    randomIndexList.add(gridItem.getLayoutIdOrProductId());
                }
            }
            ImageContainer.getInstance().setRandomIndexList(randomIndexList);
        }
    }

    /**
     * Returns false for null and true for layouts not in a downloadable state. For a downloadable
     * layout it returns isLockedForUser for the resolved pack, the current purchase state and the
     * premium pay info.
     */
    private boolean shouldIncludeItem(GridItemInfo gridItem) {
        if (gridItem == null) {
            return false;
        }
        PremiumService.PremiumPayInfo payInfo = PremiumService.getInstance().getPayInfo();

        if (ResourceStateUtils.isDownloadableState(gridItem.getType())) {
            PackGridResourceInfo packGridResourceInfo = new PackGridResourceInfo(LayoutResourcesViewModel.instance.resolveGridItem(gridItem));
            boolean include = ResourceStateUtils.isLockedForUser(packGridResourceInfo, purchaseState, payInfo);
            return include;
        }

        return true;
    }

    /**
     * After this call, getSourceType returns the alternate source byte for every later dialog and
     * report.
     */
    public void markAltSource() {
        this.useAlternateSource = true;
    }

    /////////////////////////////////////////////////////////////////
    // More Layouts

    class RetryCallback implements PremiumDialogHelper.PremiumDialogListener {
        /**
         * The custom item to retry. onDismiss runs handleCustomSelection for it again, which
         * re-checks premium access and either shows the dialog again or selects the item.
         */
        PickerItem.GridPickerItem item;

        RetryCallback(PickerItem.GridPickerItem item) {
            this.item = item;
        }

        @Override
        public void onSuccess() {
        }

        @Override
        public void onDismiss() {
            if (item != null && item.getLayoutInfo() != null) {
                handleCustomSelection(item);
            }
        }

        @Override
        public void onCancel() {

        }
    }

    /**
     * Replaces the fragment_more_layout container with the full layout list for the current image
     * count. If the transaction throws IllegalStateException, the editor menu that
     * closeClickListener hid is made visible again.
     */
    private void openMoreLayout() {
        if ( getActivity()!=null && !getActivity().isFinishing() ) {
            if (getActivity() instanceof EditorActivity) {
                try {
                    FragmentMoreLayout fragment = FragmentMoreLayout.Companion.newInstance("sdfassdfsd",imageCount);
                    ((EditorActivity) getActivity()).replaceFragment(R.id.fragment_more_layout, fragment, "FragmentMoreLayout");
                } catch (IllegalStateException e) {
                    View editorMenu = getActivity().findViewById(R.id.editor_menu);
                    if (editorMenu != null) {
                        editorMenu.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }




    /**
     * Scrolls the strip so that at least one item width of space shows beside the tapped
     * thumbnail. For example, with screenWidth 1080, a panel left of 0, an itemSize of 200,
     * scrollX 0 and a thumbnail right edge at 1000, the gap is 80, so the strip scrolls right by
     * 120. If instead the thumbnail's left edge sits at 50, the strip scrolls by -150.
     */
    private void scrollIntoView(View targetView) {
        if (rightPanel != null) {
            int panelRight = screenWidth - rightPanel.getLeft();
            int thumbRight = targetView.getRight() - rightPanel.getScrollX();
            if (panelRight - thumbRight < itemSize) {
                rightPanel.smoothScrollBy(itemSize - (panelRight - thumbRight), 0);
            } else {
                int thumbLeft = targetView.getLeft() - rightPanel.getScrollX();
                if (thumbLeft < itemSize) {
                    rightPanel.smoothScrollBy(thumbLeft - itemSize, 0);
                }
            }
        }
    }

    private void setSelectedState(String itemTag, boolean selected) {
        // Built-in thumbnails are found by their string tag. Custom thumbnails, which carry object
        // tags, are looked up in productViews instead. An unknown tag changes nothing.
        View targetView = bgthumbPanel.findViewWithTag(itemTag);
        if (targetView != null) {
            targetView.findViewById(R.id.gridselected).setVisibility(selected ? View.VISIBLE : View.GONE);
        } else {
            targetView = productViews.get(itemTag);
            if (targetView != null && targetView.findViewById(R.id.gridselected) != null) {
                targetView.findViewById(R.id.gridselected).setVisibility(selected ? View.VISIBLE : View.GONE);
            }
        }
    }

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps are ignored while the activity reports that it is processing.
            if (activity.isProcessing()) {
                return;
            }

            if (activity.findViewById(R.id.editor_menu) != null) {
                activity.findViewById(R.id.editor_menu).setVisibility(View.INVISIBLE);
            }

            openMoreLayout();
        }
    };

    /**
     * pendingDownloads maps each download session to its item, and pendingProducts maps each
     * product to its item. A non-empty pendingProducts blocks new custom taps and new downloads,
     * so only one download runs at a time.
     */
    private HashMap<String, PickerItem.GridPickerItem> pendingDownloads = new HashMap<>(); // sessionId => pickerItem
    private HashMap<String, PickerItem.GridPickerItem> pendingProducts = new HashMap<>(); // productId => pickerItem

    private View.OnClickListener gridClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ImageContainer imageContainer = ImageContainer.getInstance();
            // Video data is reset before the click is handled, even when onGridItemClick then
            // ignores the tap.
            imageContainer.resetVideoData();

            onGridItemClick(view);
        }
    };

    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onCustomItemClick(view);
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void onCustomItemClick(View itemView) {
        if (activity.isProcessing()) {
            return;
        }
        // Every custom tap is ignored while any download is still pending.
        if (pendingProducts.size() > 0) {
            return;
        }

        scrollIntoView(itemView);

        PickerItem.GridPickerItem itemInfo = (PickerItem.GridPickerItem) itemView.getTag();
        if (itemInfo == null || itemInfo.getLayoutInfo() == null) {
            return;
        }

        String productId = itemInfo.getLayoutInfo().product_id;
        if (TextUtils.isEmpty(productId) || productId.equals(selectedTag)) {
            return; // selected state still on
        }

        handleCustomSelection(itemInfo);
    }

    private void handleCustomSelection(PickerItem.GridPickerItem itemInfo) {
        // A downloadable layout for which isLockedForUser returns false opens the premium dialog
        // under the id "diy_" plus the layout id. Every other layout goes straight to selection.
        PremiumService.PremiumPayInfo payInfo = PremiumService.getInstance().getPayInfo();

        if (ResourceStateUtils.isDownloadableType(itemInfo.getLayoutInfo()) && !ResourceStateUtils.isLockedForUser(itemInfo.getLayoutInfo(), purchaseState, payInfo)) {
            showPremiumDialog("diy_" + itemInfo.getLayoutInfo().id, itemInfo);
        } else {
            selectCustomItem(itemInfo);
        }

    }

    private void selectCustomItem(PickerItem.GridPickerItem item) {
        if (item == null || item.getLayoutInfo() == null) {
            return;
        }

        // An installed layout moves the highlight and posts LoadCustomLayout with the image count
        // and true. A missing layout starts a download instead, and the highlight moves only once
        // that download succeeds.
        int layoutId = item.getLayoutInfo().getNumericId();
        if (LayoutResourceManager.getInstance().hasLayoutWithId(layoutId)) {
            setSelectedState(selectedTag, false);
            selectedTag = item.getLayoutInfo().product_id;
            setSelectedState(selectedTag, true);

            layoutViewModel.postPrimaryEvent(new LayoutEvent.LoadCustomLayout(item.getLayoutInfo(),imageCount,true));
        } else {
            startDownload(item);
        }
    }

    private void observeLayoutEvents() {
        // Only LayoutPackageChanged is handled; it reloads the layouts and rebuilds the strip.
        // Null events and all other event types are ignored.
        layoutViewModel.getSecondaryEvents().observe(this, new Observer<LayoutEvent>(){
            @Override
            public void onChanged(LayoutEvent layoutEvent) {
                onLayoutEvent(layoutEvent);
            }

            public void onLayoutEvent(LayoutEvent event) {
                if (event == null) {
                    return;
                }

                if (event instanceof LayoutEvent.LayoutPackageChanged) {
                    loadGridLayouts();
                    refreshGrid();
                }
            }
        });
    }

    private void observeDownloads() {
        moreViewModel.getDownloadState().observe(this, new Observer<MoreLayoutViewModel.DownloadState>() {
            @Override
            public void onChanged(MoreLayoutViewModel.DownloadState downloadState) {
                onDownloadState(downloadState);
            }

            // Every state carries the session id from startDownload. A session missing from
            // pendingDownloads leaves itemInfo null, so the state is only logged.
            public void onDownloadState(MoreLayoutViewModel.DownloadState packDownloadState) {
                if (packDownloadState == null) {
                    return;
                }

                PickerItem.GridPickerItem itemInfo = null;
                if (packDownloadState instanceof MoreLayoutViewModel.DownloadState.DownloadSuccess) {
                    MoreLayoutViewModel.DownloadState.DownloadSuccess success = (MoreLayoutViewModel.DownloadState.DownloadSuccess) packDownloadState;
                    // On success both map entries are removed, which frees the one-download guard.
                    // The progress marker is then cleared, the highlight moves to the new product
                    // and the custom layout is posted for loading.
                    itemInfo = pendingDownloads.get(success.getSession());
                    pendingDownloads.remove(success.getSession());
                    if (itemInfo != null ) {
                        if ( itemInfo.getLayoutInfo()!=null) {
                            pendingProducts.remove(itemInfo.getLayoutInfo().product_id);
                        }

                        itemInfo.setSelected(false);
                        setSelectedState(selectedTag, false);
                        selectedTag = itemInfo.getLayoutInfo().product_id;
                        setSelectedState(selectedTag, true);
                        layoutViewModel.postPrimaryEvent(new LayoutEvent.LoadCustomLayout(itemInfo.getLayoutInfo(),imageCount,true));
                    }
                    Logger.debug("download  success");
                } else if (packDownloadState instanceof MoreLayoutViewModel.DownloadState.DownloadError) {
                    MoreLayoutViewModel.DownloadState.DownloadError error = (MoreLayoutViewModel.DownloadState.DownloadError) packDownloadState;
                    itemInfo = pendingDownloads.get(error.getSession());
                    // On failure both entries are removed too, so the user can retry, and an error
                    // dialog shows the code.
                    pendingDownloads.remove(error.getSession());
                    if (itemInfo != null) {
                        if (itemInfo.getLayoutInfo() != null) {
                            pendingProducts.remove(itemInfo.getLayoutInfo().product_id);
                        }

                        itemInfo.setSelected(false);
                        showErrorDialog(error.getErrorCode());
                    }
                    Logger.debug("download fail " + error.getErrorCode() + ", "+error.getException());
                } else if (packDownloadState instanceof MoreLayoutViewModel.DownloadState.DownloadStarted) {
                    MoreLayoutViewModel.DownloadState.DownloadStarted start = (MoreLayoutViewModel.DownloadState.DownloadStarted) packDownloadState;
                    itemInfo = pendingDownloads.get(start.getSession());
                    if (itemInfo != null) {
                        // Marking the item selected makes bindCustomItem show its progress bar,
                        // and the progress restarts from 0.
                        itemInfo.setSelected(true);
                        itemInfo.setSortOrder(0);
                    }
                    Logger.debug("download  loading");
                } else if (packDownloadState instanceof MoreLayoutViewModel.DownloadState.DownloadProgress) {
                    MoreLayoutViewModel.DownloadState.DownloadProgress progress = (MoreLayoutViewModel.DownloadState.DownloadProgress) packDownloadState;
                    itemInfo = pendingDownloads.get(progress.getSession());
                    if (itemInfo != null) {
                        itemInfo.setSelected(true);
                        itemInfo.setSortOrder(progress.getProgress());
                    }
                    Logger.debug("download  progress "+ progress.getProgress());
                }

                // The matching thumbnail is rebound so that its progress bar and highlight reflect
                // the state just applied.
                if (itemInfo != null && itemInfo.getLayoutInfo()!=null) {
                    if ( productViews.containsKey(itemInfo.getLayoutInfo().product_id)) {
                        View itemView = productViews.get(itemInfo.getLayoutInfo().product_id);
                        bindCustomItem(itemView, itemInfo);
                    }

                }
            }
        });
    }

    private void showErrorDialog(int errorCode) {
        if (activity == null || activity.isFinishing()  ) {
            return;
        }

        // Error code 122 selects the first message and any other code the second; startDownload
        // passes 122 when no network is available.
        new AlertDialog.Builder(activity).setMessage(errorCode == 122 ? R.string.photo_tenretni_on_rorre_gp_ltni : R.string.photo_rorre_revres_egaptluser
        ).setPositiveButton(R.string.photo_ko_gp_ltni, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    private void startDownload(PickerItem.GridPickerItem item) {
        // The network check runs first, so the no-network dialog appears even when the item turns
        // out to be null.
        if (!NetworkUtils.isActiveNetworkAvailable(TheApplication.getAppContext())) {
            showErrorDialog(122);
            return;
        }

        if (item == null) {
            return;
        }

        MaterialLayoutInfo materialInfo = item.getLayoutInfo();
        if (materialInfo == null) {
            return;
        }

        String session = UUID.randomUUID().toString();
        PremiumService.PremiumPayInfo payInfo = PremiumService.getInstance().getPayInfo();

        // check premium,
        // check downloading list, only one can downloading
        if (ResourceStateUtils.isDownloadableType(item.getLayoutInfo())) {
            if (!(payInfo.hasPremium() && payInfo.isPremiumActive())) {
                return;
            }
        }

        if ( pendingProducts.size() > 0 ) {
            return;
        }

        if ( pendingProducts.containsKey(item.getLayoutInfo().product_id) ) {
            return;
        }

        // Both maps are filled before the request starts, so the started, progress, success and
        // error states can find the item by session.
        pendingDownloads.put(session, item);
        pendingProducts.put(item.getLayoutInfo().product_id, item);

        moreViewModel.startDownloadMaterialPackage(materialInfo.getMaterialType(),PremiumService.getInstance().getResourceItem(),materialInfo,materialInfo.archivesUrl,session);
    }

    private byte getSourceType() {
        // Returns 47 after markAltSource and 26 otherwise. The value is passed as the source byte
        // to premium dialogs and purchase reports.
        if (useAlternateSource) {
            return 47;
        }
        return 26;
    }

    private void showPremiumDialog(String productId, PickerItem.GridPickerItem item) {
        // Without a fragment manager neither the dialog nor the report with action byte 11 is
        // made.
        if (getFragmentManager() != null) {
            RetryCallback callback = new RetryCallback(item);
            byte sourceType = getSourceType();
            PremiumDialogHelper.instance.showPremiumDialog(sourceType, (byte) 7, productId, callback, false, getFragmentManager());
            PurchaseEvent.reportWithToolSource((byte) 11, sourceType, productId, (byte) 7, DeviceInfo.getDeviceType());
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Layout grid items

    private GridItemInfo pendingGridItem;

    /**
     * 从模板列表切换模板
     * @param itemView
     */
    private void onGridItemClick(View itemView) {
        // Busy activity, empty tags and taps on the already selected layout are all ignored;
        // scrollIntoView still runs for the last two cases.
        if (this.activity.isProcessing()) {
            return;
        }
        scrollIntoView(itemView);
        String itemTag = (String) itemView.getTag();
        if (TextUtils.isEmpty(itemTag) || itemTag.equals(selectedTag)) {
            return;
        }
        GridItemInfo gridItem = gridLayouts.getLayoutOrFirst(itemTag);
        final PremiumService.PremiumPayInfo payInfo = PremiumService.getInstance().getPayInfo();
        // check premium
        if (gridItem != null && ResourceStateUtils.isDownloadableState(gridItem.getType())) {
            PackGridResourceInfo packInfo = new PackGridResourceInfo(LayoutResourcesViewModel.instance.resolveGridItem(gridItem));
            // When isLockedForUser returns false, a premium dialog replaces the switch. On
            // success, the layout id is saved to LayoutIdCache for the item's image count unless
            // the item is already selected, and the same click is replayed so purchase state is
            // checked again.
            if (!ResourceStateUtils.isLockedForUser(packInfo, purchaseState, payInfo)) {
                // show premium dialog
                if (!isFragmentGone() && getActivity()!=null) {
                    final GridItemInfo gridItemFinal = gridItem;
                    final View itemViewFinal = itemView;
                    FragmentManager manager = getActivity().getSupportFragmentManager();
                    PremiumDialogHelper.instance.showPremiumDialog(getSourceType(), (byte) 7, gridItemFinal.getLayoutIdOrProductId(), new PremiumDialogHelper.PremiumDialogListener() {
                        @Override
                        public void onSuccess() {
                            if (!gridItemFinal.isSelected()) {
                                LayoutIdCache layoutIdCache = LayoutIdCache.INSTANCE;
                                layoutIdCache.setLayoutId(gridItemFinal.getImageCount(), gridItemFinal.getLayoutIdOrProductId());
                            }
                            onGridItemClick(itemViewFinal);
                        }

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onDismiss() {

                        }
                    }, false, manager);
                    PurchaseEvent.reportWithToolSource((byte) 11, getSourceType(), gridItem.getLayoutIdOrProductId(), (byte) 7, DeviceInfo.getDeviceType());
                }
                // The item is kept in pendingGridItem and the method returns without applying any
                // layout.
                pendingGridItem = gridItem;
                return;
            }
        }

        ShareReportFields.layoutSwitched = true;

        int collageMode;
        ImageContainer imageContainer = ImageContainer.getInstance();
        // A select switch mode of 1 or 2 is kept, and any other value becomes 2; the result is
        // used only when grid mode is set below.
        if (imageContainer.getSelectSwitchMode() == 1 || imageContainer.getSelectSwitchMode() == 2) {
            collageMode = imageContainer.getSelectSwitchMode();
        } else {
            collageMode = 2;
        }

        this.activity.bgController.applyLayout(gridItem.getLayoutIdOrProductId(),  false);

        // In edit mode 20, one image moves to mode 5 with the grid mode set and more images move
        // to mode 0, and the photo view drops its custom grid items. Mode 5 only updates the grid
        // mode.
        if(EditorConfig.editMode == 20){
            if (imageCount == 1) {
                EditorConfig.editMode = 5;
                ImageContainer.getInstance().setGridMode(collageMode);
            } else {
                EditorConfig.editMode = 0;
            }

            if (this.activity != null && this.activity.getPhotoView() != null) {
                this.activity.getPhotoView().delCustomGridItems();
            }
        } else if (EditorConfig.editMode == 5) {
            ImageContainer.getInstance().setGridMode(collageMode);
        }

        if (ImageContainer.getInstance().isVideoGridMode()) {
            this.activity.bgController.onBarToggled(false, false);
        }

        // The photo is redrawn with the new layout and the panel is hidden before the highlight
        // moves.
        this.activity.notifyPhotoChanged();
        this.activity.setPanelVisible(false);

        // cancel selected
        setSelectedState(selectedTag, false);
        if(isSingleMode()) {
            // In single-image mode, any thumbnail tagged noMask also loses its highlight.
            View noMaskView = bgthumbPanel.findViewWithTag("noMask");
            if (noMaskView != null) {
                noMaskView.findViewById(R.id.gridselected).setVisibility(View.GONE);
            }
        }
        selectedTag = itemTag;
        setSelectedState(selectedTag, true);
    }

    /**
     * True only when exactly one image is being edited.
     */
    private boolean isSingleMode() {
        if (this.imageCount == 1) {
            return true;
        }
        return false;
    }
}
