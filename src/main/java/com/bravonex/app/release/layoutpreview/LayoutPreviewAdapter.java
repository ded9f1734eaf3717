/*
 * Supplies a RecyclerView with collage-layout preview cells for the user's current photos, each
 * cell showing a rendered preview or a fallback image and reporting taps to a listener.
 * loadLayouts is the entry point: it disposes pending renders, picks the layouts through
 * pickLayouts and its cursor fields, builds one ItemState per position on an io thread and swaps
 * them in on the main thread. Binding then either renders the cell's shapes with the photos
 * (bindItem) or, for entries marked selected, downloads and extracts the layout if it is not
 * installed and renders its grid (bindLoadedPreview). Rendered bitmaps are cached per position in
 * previewBitmaps, and a position is rebound once its bitmap is stored. Promoted cloud layouts
 * observed from LayoutResourcesViewModel are grouped by photo count and offered as presets to the
 * next loadLayouts.
 */
package com.bravonex.app.release.layoutpreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bravonex.app.R;
import com.bravonex.app.cloud.layouts.CloudLayoutsPackage;
import com.bravonex.app.common.LayoutResourcesViewModel;
import com.bravonex.app.common.util.DisplayUtils;
import com.bravonex.app.grids.GridItemInfo;
import com.bravonex.app.grids.GridLayouts;
import com.bravonex.app.grids.GridPreview;
import com.bravonex.app.grids.GridShapeType;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.release.BitmapLoader;
import com.bravonex.app.release.CollageItemRenderer;
import com.bravonex.app.release.GridShapeConfig;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.PhotoGridActivityHelperKt;
import com.bravonex.app.release.PhotoSelectorWithLayoutActivity;
import com.bravonex.app.release.ShapePath;
import com.bravonex.app.release.model3.CustomGridLayout;
import com.bravonex.app.release.model.MaterialLayoutInfo;
import com.bravonex.app.resources.layout.CustomGridDownloader;
import com.bravonex.app.resources.layout.LayoutResourceManager;
import com.bravonex.app.usage.CustomGridLayoutLoader;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.config.Logger;
import com.bravonex.baselib.prefs.AppPrefs;
import com.bravonex.baselib.prefs.LayoutIdCache;
import com.bravonex.baselib.resources.ResourceStateUtils;
import com.bravonex.baselib.storage.StoragePaths;
import com.bravonex.cloudlib.template.TemplateDetail;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LayoutPreviewAdapter extends RecyclerView.Adapter<LayoutPreviewHolder> {

    private final String tag = "LayoutPreviewAdapter";

    /**
     * Receives the tapped layout and its premium flag; the trailing "more" cell reports a null
     * layout with premium false.
     */
    public interface OnLayoutSelectedListener {
        void onLayoutSelected(GridItemInfo layoutInfo, boolean premium);
    }

    /**
     * Per-position state built by buildStates. loaded picks the bind path, selectedIndex carries
     * the slot of a paid item into impression records, and tags come from resolveShapes and are
     * handed to the mask renderer.
     */
    private class ItemState {
        private List<String> tags;
        private GridItemInfo layoutInfo;
        private boolean premium;
        /**
         * Stays -1 unless buildStates finds a paid, unselected item and copies its slot here.
         */
        private int selectedIndex = -1;
        private boolean ready = false;
        /**
         * True only for entries whose GridItemInfo is selected; bindHolder then routes them to
         * bindLoadedPreview.
         */
        private boolean loaded = false;

        public List<String> getTags() {
            return tags;
        }

        public void setTags(List<String> tags) {
            this.tags = tags;
        }

        public GridItemInfo getLayoutInfo() {
            return layoutInfo;
        }

        public void setLayoutInfo(GridItemInfo layoutInfo) {
            this.layoutInfo = layoutInfo;
        }

        public boolean isPremium() {
            return premium;
        }

        public void setPremium(boolean premium) {
            this.premium = premium;
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        public void setReady(boolean ready) {
            this.ready = ready;
        }

        public boolean isReady() {
            return ready;
        }

        public void setLoaded(boolean loaded) {
            this.loaded = loaded;
        }
    }

    private static final List<String> presetPackages = Arrays.asList(
            "com.gallevio.photogrid.layout.awesome",
            "com.gallevio.photogrid.layout.voyageoftime",
            "com.gallevio.photogrid.layout.besttime",
            "com.gallevio.photogrid.layout.fantastic",
            "com.gallevio.photogrid.layout.memory",
            "com.gallevio.photogrid.layout.moment"
    );

    private Context context;
    /**
     * Keys run 0..n-1 because buildStates inserts positions in order; applyStates replaces the
     * whole array, so pending callbacks that captured an older ItemState no longer match the
     * current one.
     */
    private SparseArray<ItemState> states = new SparseArray<>();
    /**
     * Promoted cloud layouts keyed by photo count, rebuilt by updateLayouts. loadLayouts reads the
     * entry for the current count as presets only outside free mode and only when ImageContainer
     * has no preview list.
     */
    private Map<Integer, List<GridItemInfo>> layoutsByCount = new HashMap<>();
    /**
     * When true, getItemCount adds one trailing position that shows the "more" button.
     */
    private boolean showMore = false;
    private LayoutMaskRenderer renderer;
    private GridPreviewRenderer gridRenderer;
    private OnLayoutSelectedListener listener;
    private int renderWidth;
    private int renderHeight;
    /**
     * Counts premium impressions per photo count; pickLayouts uses its recorded value to shift
     * where the rotating pick starts for non-premium users.
     */
    private LayoutImpressionRecord selectionTracker = new LayoutImpressionRecord();
    /**
     * The pending state build; a newer loadLayouts disposes it so an older build cannot replace
     * newer states.
     */
    private Disposable loadTask;

    /**
     * The user's photos, set by loadLayouts. Its size is the photo count used to pick layouts, and
     * background renders compare it again afterwards to drop results made for a different count.
     */
    private ArrayList<Bitmap> bitmaps;
    /**
     * Rendered previews keyed by position, written from io threads. loadLayouts swaps in a new
     * map, and every render task writes into the map it captured at bind time, so results from an
     * earlier load land in a map that is no longer read.
     */
    private Map<Integer, Bitmap> previewBitmaps = new ConcurrentHashMap<>();

    /**
     * Slot kinds read by pickLayouts with key slot index + 1. Value 1 takes a preset or rotating
     * paid pick, a missing key means 0, a free pick. With layoutLimit 5, slots 1 to 4 read keys 2,
     * 3, 4, 5 and get kinds 1, 1, 0, 1.
     */
    private static final Map<Integer, Integer> itemTypes;

    static {
        Map<Integer, Integer> m = new HashMap<>();
        m.put(2, 1);
        m.put(3, 1);
        m.put(5, 1);
        m.put(7, 1);
        m.put(9, 1);
        m.put(11, 1);
        m.put(13, 1);
        m.put(15, 1);
        m.put(17, 1);
        m.put(19, 1);
        itemTypes = Collections.unmodifiableMap(m);
    }

    /**
     * Background render subscriptions, added and cleared under synchronized(this) so loadLayouts
     * can dispose all of them while binds keep adding.
     */
    private List<Disposable> disposables = new ArrayList<>();
    private boolean moreShown = false;

    /**
     * Only when the context is PhotoSelectorWithLayoutActivity does the adapter follow cloud
     * layouts, with the observer bound to that activity's lifecycle; any other context leaves
     * layoutsByCount empty.
     */
    public LayoutPreviewAdapter(Context context) {
        this.context = context;
        this.renderer = new LayoutMaskRenderer();
        this.gridRenderer = new GridPreviewRenderer(context);
        if(this.context instanceof PhotoSelectorWithLayoutActivity) {
            final LayoutPreviewAdapter adp = this;
            updateLayouts(LayoutResourcesViewModel.instance.getLayoutsLiveData().getValue()); // the list held already (a turned picker), for the strip built before the observer delivers
            LayoutResourcesViewModel.instance.getLayoutsLiveData().observe((PhotoSelectorWithLayoutActivity) this.context,
                    cloudLayoutsPackages -> adp.updateLayouts(cloudLayoutsPackages));
            LayoutResourcesViewModel.instance.initCloudLayouts(TheApplication.getAppContext());
        }
    }

    /**
     * A null list leaves the map unchanged but still notifies. Otherwise the map is rebuilt from
     * scratch, skipping null and non-promoted packages and appending each package to its
     * photo-count list in input order.
     */
    private void updateLayouts(List<CloudLayoutsPackage> cloudLayouts) {
        synchronized (layoutsByCount) {
            if(cloudLayouts != null) {
                layoutsByCount.clear();
                for(CloudLayoutsPackage layout : cloudLayouts) {
                    if(layout == null) {
                        continue;
                    }
                    if(!layout.isPromote()) {
                        continue;
                    }
                    List<GridItemInfo> existingLayouts = layoutsByCount.get(layout.getLayoutCount());
                    if(existingLayouts == null) {
                        existingLayouts = new ArrayList<>();
                    }
                    existingLayouts.add(layout.toGridItemInfo());
                    layoutsByCount.put(layout.getLayoutCount(), existingLayouts);
                }
            }
        }
        // This only rebinds the current states; the new presets shape the list only on the next
        // loadLayouts.
        notifyDataSetChanged();
    }

    @Override
    public LayoutPreviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    /**
     * Every position gets the same cell layout; viewType is not used.
     */
    public LayoutPreviewHolder inflateHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_weiverp_tuoyal_meti, parent, false);
        return new LayoutPreviewHolder(view);
    }

    @Override
    public void onBindViewHolder(LayoutPreviewHolder holder, int position) {
        bindHolder(holder, position);
    }

    /**
     * A position without a state, such as the trailing "more" position, goes to bindItem, which
     * handles it.
     */
    public void bindHolder(LayoutPreviewHolder holder, int position) {
        if(states == null || states.get(position) == null || !states.get(position).loaded) {
            bindItem(holder, position);
        } else {
            bindLoadedPreview(holder, position);
        }
    }

    /**
     * Binds an entry marked selected. Its image is the cached render when the layout is installed,
     * otherwise the template's remote preview. The click is attached only once the layout's files
     * are installed.
     */
    private void bindLoadedPreview(final LayoutPreviewHolder holder, final int position) {
        final ImageView placeholder = holder.getPlaceholder();
        final View premiumTag = holder.getPremiumTag();
        // Loaded entries are built with premium true, so the tag is shown unconditionally.
        if(premiumTag != null) {
            premiumTag.setVisibility(View.VISIBLE);
        }
        final View previewItem = holder.getPreviewItem();
        final View moreButton = holder.getMoreButton();
        // A reused holder keeps the listener and look of the cell it showed before.
        previewItem.setOnClickListener(null);
        previewItem.setVisibility(View.VISIBLE);
        moreButton.setVisibility(View.GONE);

        ItemState state = states.get(position);
        final GridItemInfo layoutInfo = (state != null) ? state.getLayoutInfo() : null;
        final GridPreview preview = (layoutInfo != null) ? layoutInfo.getPreview() : null;
        final CloudLayoutsPackage pkg = CloudLayoutsPackage.fromGridItemInfo(layoutInfo);
        // fromGridItem gives the install paths used for extraction and for rendering.
        final MaterialLayoutInfo fromGridItem = new MaterialLayoutInfo(pkg.toRepoLayoutInfo());
        // Captured so that later callbacks write into this load's map even if loadLayouts replaces
        // the field.
        final Map<Integer, Bitmap> localPreviewList = this.previewBitmaps;
        if(placeholder != null && preview != null) {
            final Bitmap existingBitmap = localPreviewList.get(position);
            // The cached render is used only while the layout is still installed and the bitmap
            // has not been recycled; otherwise the remote preview is fetched, with Glide keeping
            // the decoded resource on disk.
            if(LayoutResourceManager.getInstance().hasLayoutWithId(pkg.getId())
                    && existingBitmap != null
                    && !existingBitmap.isRecycled())
            {
                Glide.with(context)
                        .load(localPreviewList.get(Integer.valueOf(position)))
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .override(DisplayUtils.dpToPx(context, 125.0F), DisplayUtils.dpToPx(context, 125.0F))
                        .placeholder(new ColorDrawable(context.getResources().getColor(R.color.photo_tnerapsnart)))
                        .dontAnimate()
                        .into(placeholder);
            } else {
                Glide.with(context)
                        .load(preview.getBaseUrl())
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .override(DisplayUtils.dpToPx(context, 125.0F), DisplayUtils.dpToPx(context, 125.0F))
                        .placeholder(new ColorDrawable(context.getResources().getColor(R.color.photo_tnerapsnart)))
                        .dontAnimate()
                        .into(placeholder);
            }
        }

        // An uninstalled layout is downloaded and extracted first. The preview render and the
        // click handler are attached only once extraction succeeds, so the cell can't be chosen
        // before its files exist.
        if(!LayoutResourceManager.getInstance().hasLayoutWithId(pkg.getId())) {
            final String unzipLocation = LayoutResourceManager.getInstance().getInfoDirPath(fromGridItem);
            File unzippedDir = new File(unzipLocation);
            // The archive is saved next to the extraction directory, named by
            // StoragePaths.getSaveName of that directory's path.
            String archiveLocation = unzippedDir.getParent() + File.separator + StoragePaths.getSaveName(unzipLocation);
            // Progress and download-result callbacks are no-ops; only the extraction result is
            // acted on.
            CustomGridDownloader.INSTANCE.download(pkg, archiveLocation, unzipLocation, LayoutPreviewAdapter::ignoreLongPair, LayoutPreviewAdapter::ignoreResult, (result) -> {
                onPreviewReady(localPreviewList, position, fromGridItem, state, result);
            });
        } else {
            int previewWidth = DisplayUtils.dpToPx(context, 125.0F);
            int previewHeight = DisplayUtils.dpToPx(context, 125.0F);
            // The current photo count is passed along so renderPreview can discard a bitmap if the
            // photos change before it finishes.
            loadPreviewAsync(previewWidth, previewHeight, localPreviewList, position, fromGridItem, bitmaps.size());

            bindClick(previewItem, state);
        }

        if(!state.isReady()) {
            state.setReady(true);
        }
    }

    /**
     * No-op progress callback for the downloader.
     */
    private static void ignoreLongPair(long l, long r) {
    }

    /**
     * No-op download-result callback; failures surface only through the missing extraction
     * success.
     */
    private static void ignoreResult(CustomGridDownloader.DownloadResult result) {
    }

    /**
     * Runs when extraction finishes. On success it renders the preview into the map captured at
     * bind time, then asks for a rebind so the installed branch of bindLoadedPreview attaches the
     * click.
     */
    private void onPreviewReady(Map<Integer, Bitmap> localPreviewList, int position, MaterialLayoutInfo layout, ItemState state, CustomGridDownloader.ExtractionResult extraction) {
        // An archive that would not unpack leaves the layout uninstalled, so a rebind would only
        // download it again; the cell stays without a click, as after a failed download.
        if(!(extraction instanceof CustomGridDownloader.ExtractionResult.ExtractionSuccess)) {
            return;
        }
        int previewWidth = DisplayUtils.dpToPx(context, 125.0F);
        int previewHeight = DisplayUtils.dpToPx(context, 125.0F);
        loadPreviewAsync(previewWidth, previewHeight, localPreviewList, position, layout, bitmaps.size());
        // The holder bound when the download started may show another cell by now, so the position
        // is bound again, which sets the click on whichever holder shows it.
        if(states.get(position) == state) {
            notifyItemChanged(position);
        }
    }

    /**
     * The listener is read when the tap happens, so a listener set after binding still receives
     * it.
     */
    private void bindClick(View previewItem, ItemState state) {
        previewItem.setOnClickListener((v) -> onItemClicked(state, v));
    }

    private void onItemClicked(ItemState state, View v) {
        if(listener != null && state != null) {
            listener.onLayoutSelected(state.getLayoutInfo(), state.isPremium());
        }
    }

    /**
     * Does nothing while a live bitmap is cached for the position, so the rebind that follows a
     * stored render does not start another one.
     */
    private void loadPreviewAsync(int width, int height, Map<Integer, Bitmap> localPreviewList, int position, MaterialLayoutInfo layoutInfo, int layoutCount) {
        final Bitmap existingBitmap = localPreviewList.get(position);
        if(existingBitmap == null || existingBitmap.isRecycled()) {
            // Locks the same monitor loadLayouts holds while disposing and clearing the list.
            synchronized (this){
                disposables.add(
                        Completable.create(
                                (emitter) -> {
                                    renderPreview(layoutInfo, width, height, layoutCount, localPreviewList, position, emitter);
                                }
                        ).subscribeOn(Schedulers.io())
                         .observeOn(AndroidSchedulers.mainThread())
                         .subscribe(
                                 () -> {
                                     // A render that stored nothing, because the layout had no
                                     // definitions or the photo count changed, triggers no rebind.
                                     if(localPreviewList.get(position) != null) {
                                         notifyItemAt(position);
                                     }
                                 }
                         , Throwable::printStackTrace));
            }
        }
    }

    /**
     * Reads the layout definitions from the extracted directory and composes the first one with
     * the current photos at the requested size.
     */
    private void renderPreview(MaterialLayoutInfo layoutInfo, int width, int height, int layoutCount, Map<Integer, Bitmap> localPreviewList, int position, CompletableEmitter emitter) throws Exception {
        String extractPath = LayoutResourceManager.getInstance().getInfoDirPath(layoutInfo);
        ArrayList<CustomGridLayout> layouts = CustomGridLayoutLoader.loadCustomGridLayout(context, extractPath);
        if(layouts != null && layouts.size() > 0) {
            // Uses this.bitmaps as it is now, which can be a newer list than the one counted at
            // bind time; the count check below catches a changed count.
            Bitmap preview = gridRenderer.composeBitmap(width, height, this.bitmaps, layouts.get(0));
            // The result is stored only if the photo count is still the one captured at bind time.
            // Either way the emitter completes; the item is refreshed only if a preview was stored.
            if(preview != null && bitmaps.size() == layoutCount) {
                localPreviewList.put(position, preview);
            }
        }
        // Completes even when no definitions were found, so the subscriber only checks the map.
        emitter.onComplete();
    }

    private void notifyItemAt(int position) throws Exception {
        notifyItemChanged(position);
    }

    /**
     * Binds an unselected entry, or the trailing position that has no state. A cached render is
     * shown as is; otherwise a bundled banner is shown and a render with the user's photos starts
     * in the background.
     */
    private void bindItem(LayoutPreviewHolder holder, final int position) {
        final ImageView placeholder = holder.getPlaceholder();
        final View previewItem = holder.getPreviewItem();
        final View premiumTag = holder.getPremiumTag();
        final View moreButton = holder.getMoreButton();

        final ItemState state = states.get(position);
        final int layoutCount = bitmaps.size();
        final Map<Integer, Bitmap> localPreviewList = this.previewBitmaps;
        if(placeholder != null && previewItem != null) {
            Bitmap localItemPreview = localPreviewList.get(position);
            if(localItemPreview != null && !localItemPreview.isRecycled()) {
                Glide.with(context)
                        .load(localItemPreview)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .override(DisplayUtils.dpToPx(context, 125.0F), DisplayUtils.dpToPx(context, 125.0F))
                        .placeholder(new ColorDrawable(context.getResources().getColor(R.color.photo_tnerapsnart)))
                        .dontAnimate()
                        .into(placeholder);
            }
            else if(state != null) {
                String smallBanner = state.getLayoutInfo().getSmallBanner();
                int resId = 0;
                if(!TextUtils.isEmpty(smallBanner) && smallBanner.startsWith("drawable://")) {
                    resId = BitmapLoader.getResourceId(context, smallBanner.replace("drawable://", ""), "drawable", context.getPackageName());
                }

                if(resId != 0) {
                    Glide.with(context)
                            .load(context.getResources().getDrawable(resId))
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .override(DisplayUtils.dpToPx(context, 125.0F), DisplayUtils.dpToPx(context, 125.0F))
                            .placeholder(new ColorDrawable(context.getResources().getColor(R.color.photo_tnerapsnart)))
                            .dontAnimate()
                            .into(placeholder);
                }
                // Render the preview with the selected photos in the background
                synchronized (this) {
                    disposables.add(
                            Completable.create(
                                    (emitter) -> {
                                        renderItemPreview(state, position, localPreviewList, emitter);
                                    }
                            ).subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(
                                            () -> {
                                                // The rebind finds the cached bitmap and takes the
                                                // Glide branch, so it does not start another render.
                                                if(localPreviewList.get(position) != null) {
                                                    refreshItem(position);
                                                }
                                            }
                                    , Throwable::printStackTrace));
                }
            }

            // True only for the extra position that getItemCount adds when showMore is set.
            if(position >= states.size()) {
                previewItem.setVisibility(View.GONE);
                moreButton.setVisibility(View.VISIBLE);
                moreButton.setOnClickListener((v) -> onMoreClicked(v));
                if(!moreShown) {
                    moreShown = true;
                }
            } else if(state != null) {
                if(state.isPremium()) {
                    // Recorded on every bind of a paid cell, with the photo count and the slot
                    // chosen in pickLayouts.
                    selectionTracker.recordImpression(layoutCount, state.getSelectedIndex());
                    premiumTag.setVisibility(View.VISIBLE);
                } else {
                    premiumTag.setVisibility(View.GONE);
                }

                // Reassigned on every bind so a reused holder reports this position's state.
                previewItem.setOnClickListener((v) -> onItemSelected(state, v));
                moreButton.setVisibility(View.GONE);
                previewItem.setVisibility(View.VISIBLE);
                if(!state.isReady()) {
                    state.setReady(true);
                }
            } else {
                // A position inside the range with no state shows nothing.
                previewItem.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds one CollageItemRenderer per shape, pairing shape i with photo i, so shapes beyond the
     * photo count get no bitmap. The composed bitmap is stored only when the photo count equals
     * the shape count: 3 photos and 4 shapes store nothing and trigger no rebind.
     */
    private void renderItemPreview(ItemState state, int position, Map<Integer, Bitmap> localPreviewList, CompletableEmitter emitter) throws Exception {
        ArrayList<CollageItemRenderer> itemsToDraw = new ArrayList<>();
        List<GridShapeConfig> shapes = resolveShapes(context, state.getLayoutInfo(), position, state);
        if(shapes != null) {
            for (int i = 0; i < shapes.size(); ++i) {
                GridShapeConfig shape = shapes.get(i);

                CollageItemRenderer render = new CollageItemRenderer();
                ShapePath path = render.template;
                // A fresh renderer may have no path yet, so one is created before the shape config
                // is applied to it.
                if(path == null) { path = new ShapePath(); render.template = path; }
                BitmapLoader.getInstance().applyShapeConfig(path, shape);
                if(bitmaps.size() > i) {
                    render.bitmap = bitmaps.get(i);
                }
                itemsToDraw.add(render);
            }
        }
        // Tags are whatever resolveShapes last set on this state; only template-backed layouts set
        // them.
        Bitmap localPreview = renderer.composeLayoutBitmap(renderWidth, renderHeight, itemsToDraw, state.getTags());
        if(localPreview != null && bitmaps.size() == itemsToDraw.size()) {
            localPreviewList.put(position, localPreview);
        }
        emitter.onComplete();
    }

    private void refreshItem(int position) throws Exception {
        notifyItemChanged(position);
    }

    private void onMoreClicked(View v) {
        if(listener != null) {
            listener.onLayoutSelected(null, false);
        }
    }

    private void onItemSelected(ItemState state, View v) {
        if(listener != null) {
            listener.onLayoutSelected(state.getLayoutInfo(), state.isPremium());
        }
    }

    @Override
    public int getItemCount() {
        // One extra position for the "more" button when showMore is set.
        return showMore ? states.size() + 1: states.size();
    }

    /**
     * Rebuilds the whole list for a new photo set. It disposes pending renders, resets the render
     * size and preview cache, picks the layouts, then builds states on an io thread and applies
     * them on the main thread, completing callback after the adapter is notified.
     */
    public void loadLayouts(Context context, ArrayList<Bitmap> bitmaps, int layoutLimit, int renderWidth, int renderHeight, boolean isFreeMode, CompletableEmitter callback) {
        synchronized (this) {
            CustomGridDownloader.INSTANCE.cancelAll();
            for(Disposable disp : disposables){
                disp.dispose();
            }
            disposables.clear();
            this.renderWidth = renderWidth;
            this.renderHeight = renderHeight;
            // Clearing the old map drops its bitmaps; assigning a new one keeps writes from tasks
            // that captured the old map out of the new cache.
            previewBitmaps.clear();
            previewBitmaps = new ConcurrentHashMap<>();
            this.bitmaps = bitmaps;
            final SparseArray<ItemState> localStates = new SparseArray<>();
            final WeakReference<LayoutPreviewAdapter> adp = new WeakReference<>(this);
            GridLayouts layouts;
            // Free mode takes group 1 as returned; otherwise group 0 is reordered by
            // applyLayoutOrder for the photo count.
            if(isFreeMode) {
                layouts = LayoutResourcesViewModel.instance.getGridLayouts(1, this.bitmaps.size());
            } else {
                layouts = LayoutResourcesViewModel.instance.getGridLayouts(0, this.bitmaps.size()).applyLayoutOrder(this.bitmaps.size());
            }
            ArrayList<GridItemInfo> allLayouts = new ArrayList<>(layouts.getLayouts());
            // filterVisible keeps only paid-state layouts; these feed the rotating and cached
            // picks in pickLayouts.
            List<GridItemInfo> visibleLayouts = filterVisible(allLayouts);
            ArrayList<GridItemInfo> activeLayouts = null;
            HashMap<Integer, ArrayList<GridItemInfo>> previewLayouts = ImageContainer.getInstance().getPreviewLayoutList();
            // A preview list from ImageContainer replaces pickLayouts entirely: the entry for this
            // photo count is used, or an empty list, and layoutLimit then applies only in
            // buildStates.
            if(previewLayouts != null) {
                activeLayouts = previewLayouts.get(this.bitmaps.size());
                if(activeLayouts == null) {
                    activeLayouts = new ArrayList<>();
                }
            } else {
                List<GridItemInfo> items = null;
                if(!isFreeMode) {
                    items = layoutsByCount.get(this.bitmaps.size());
                }
                activeLayouts = pickLayouts(layouts.getLayouts(), visibleLayouts, items, layoutLimit, this.bitmaps.size(), isFreeMode);
            }

            // The "more" cell appears once the list reaches layoutLimit. With limit 5 and 5 picks
            // the adapter shows 5 cells plus "more"; an 8-entry ImageContainer list is cut to 5
            // states and still gets "more".
            final Boolean moreHolder = activeLayouts.size() >= layoutLimit;
            // Disposing the older build stops its loop through the emitter check, and its
            // applyStates never runs.
            if(this.loadTask != null && !this.loadTask.isDisposed()) {
                this.loadTask.dispose();
            }
            final ArrayList<GridItemInfo> finalActiveLayouts = activeLayouts;

            // States are built off the main thread and installed on it, so the adapter only sees a
            // complete array.
            this.loadTask = (Completable.create(
                    (emitter) -> {
                        buildStates(layoutLimit, finalActiveLayouts, localStates, emitter);
                    }
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                () -> applyStates(moreHolder, localStates, adp, callback)
            , Throwable::printStackTrace));
        }
    }


    private void buildStates(int layoutLimit, ArrayList<GridItemInfo> activeLayouts, SparseArray<ItemState> outStates, CompletableEmitter emitter) throws Exception {
        // Stops at layoutLimit or at the end of the list, whichever comes first. A disposed emitter
        // returns without completing, so applyStates never runs for it.
        for(int i = 0; i < layoutLimit && activeLayouts.size() > i; ++i) {
            if(emitter.isDisposed()) {
                return;
            }
            GridItemInfo itemInfo = activeLayouts.get(i);
            ItemState state = new ItemState();
            // Selected entries become loaded and premium, and keep selectedIndex -1; others are
            // premium only in a paid state, with the slot copied for paid ones.
            if(itemInfo.isSelected()) {
                state.setPremium(true);
                state.setLayoutInfo(itemInfo);
                state.setLoaded(true);
            } else {
                state.setPremium(ResourceStateUtils.isPaidState(itemInfo.getType()));
                if(state.isPremium()) {
                    state.setSelectedIndex(itemInfo.getSlot());
                }
                state.setLayoutInfo(itemInfo);
                state.setLoaded(false);
            }
            outStates.put(i, state);
        }

        emitter.onComplete();
    }

    /**
     * Installs the built states on the main thread, sets the "more" flag, notifies, and only then
     * completes the caller's callback.
     */
    private void applyStates(Boolean moreHolder, SparseArray<ItemState> localStates, WeakReference<LayoutPreviewAdapter> adp, CompletableEmitter callback) throws Exception {
        this.showMore = moreHolder;
        states.clear();
        states = localStates;
        LayoutPreviewAdapter adapter = adp.get();
        adapter.notifyDataSetChanged();

        if(callback != null) {
             callback.onComplete();
        }
    }

    /**
     * Builds at most layoutLimit layouts. Slot 0 is the last used layout if one is found, otherwise
     * the first available one. Later slots come from itemTypes, using cursor fields that are reset
     * here.
     */
    private ArrayList<GridItemInfo> pickLayouts(ArrayList<GridItemInfo> available, List<GridItemInfo> visible, List<GridItemInfo> presets, int layoutLimit, int layoutCount, boolean isFreeMode) {
        ArrayList<GridItemInfo> result = new ArrayList<>();
        // usedLayout is the last layout used for this photo count; presetPackage is the layout id
        // cached in LayoutIdCache for the same count.
        final String usedLayout = AppPrefs.getInstance().getUsedLayoutId(layoutCount);
        final String presetPackage = LayoutIdCache.INSTANCE.getLayoutId(layoutCount);

        // One photo in free mode yields just the first available layout.
        if(layoutCount == 1 && isFreeMode) {
            result.add(available.get(0));
            return result;
        }

        GridItemInfo usedInfo = null;
        // "DEFAULT_LAYOUT_PKG" counts as no layout. The loop has no break, so the last matching
        // entry wins.
        if(!TextUtils.isEmpty(usedLayout) && !usedLayout.equals("DEFAULT_LAYOUT_PKG")) {
            for(GridItemInfo item : available) {
                if(item != null && item.getLayoutIdOrProductId().equals(usedLayout)) {
                    usedInfo = item;
                }
            }
        }

        GridItemInfo cachedInfo = null;
        int cachedSlot = -1;
        // Unlike the used-layout search, this takes the first match, remembering its index in
        // visible as its slot.
        if(!TextUtils.isEmpty(presetPackage) && !presetPackage.equals("DEFAULT_LAYOUT_PKG")) {
            for(int i = 0; i < visible.size(); ++i) {
                GridItemInfo item = visible.get(i);
                if(item != null && item.getLayoutIdOrProductId().equals(presetPackage)) {
                    cachedInfo = item;
                    cachedSlot = i;
                    break;
                }
            }
        }

        // Falls back to 1 so the modulo below and in nextAvailable never divides by zero.
        int visibleRotation = visible.size() > 0 ? visible.size() : 1;

        int freeOffset = 0;
        // nextIndex starts at 0; the offset computed below feeds only rotationIndex.
        this.nextIndex = freeOffset;
        if(!IabUtils.isPremiumUser()) {
            // Non-premium users start one past the recorded value: a recorded 2 with 4 visible
            // layouts gives rotationIndex 3, and a recorded 3 wraps to 0.
            freeOffset = (selectionTracker.getRecordedValue(layoutCount) + 1) % visibleRotation;
        } else {
            freeOffset = 0;
        }
        this.rotationIndex = freeOffset;
        this.usedCount = 0;
        this.premiumCursor = 0;

        if(usedInfo != null) {
            result.add(0, usedInfo);
        } else {
            if(available != null && available.size() > 0) {
                result.add(available.get(0));
                // The first layout is already used, so free picks start at index 1 when it is free.
                if(!ResourceStateUtils.isPaidState(available.get(0).getType())) {
                    this.nextIndex++;
                }
            }
        }

        // The free layouts in available order; nextIndex walks this list, so a free first layout
        // is also its index 0.
        List<GridItemInfo> filtered = new ArrayList<>();
        for(GridItemInfo info : available) {
            if(!ResourceStateUtils.isPaidState(info.getType())) {
                filtered.add(info);
            }
        }

        // Slots 1 to layoutLimit - 1; a slot whose pickers all come back empty adds nothing, so
        // the result can be shorter than layoutLimit.
        for(int i = 1; i < layoutLimit; ++i) {
            Integer itemType = itemTypes.get(i + 1);
            if(itemType == null) {
                itemType = 0;
            }

            GridItemInfo next = null;
            // Kind 1 tries, in order, the next preset, then the cached preset layout once, then
            // the next rotating paid layout; if all fail it falls through to a free pick.
            switch(itemType) {
                case 1: {
                    next = nextFromCursor(presets);
                    if(next != null) {
                        // The slot stored on the item is how many presets were taken before it.
                        next.setSlot(premiumCursor);
                        this.premiumCursor++;

                        result.add(next);
                        continue;
                    } else if(cachedInfo != null) {
                        cachedInfo.setSlot(cachedSlot);
                        result.add(cachedInfo);
                        this.usedCount++;
                        // Cleared so the cached layout fills at most one slot.
                        cachedInfo = null;
                        continue;
                    } else {
                        next = nextAvailable(visible, usedLayout, presetPackage);
                        if (next != null) {
                            // The slot is the rotation index at pick time; usedCount shortens
                            // later nextAvailable scans by one per cached or rotating pick.
                            next.setSlot(this.rotationIndex);
                            this.rotationIndex = (rotationIndex + 1) % visibleRotation;
                            result.add(next);
                            this.usedCount++;
                            continue;
                        }
                    }
                    // Nothing found for this slot: fall through to a free layout
                }
                case 0: {
                    next = nextUnused(filtered, usedLayout);
                    if(next != null) {
                        // nextUnused leaves the cursor on the item it returns, past any skipped
                        // one; this increment steps past that item.
                        nextIndex++;
                        result.add(next);
                    }
                    break;
                }
                // The table holds only 1 and a missing key becomes 0, so this branch is not
                // reached by the table's values.
                default: {
                    Logger.warn("Unexpected layout item type!");
                }
            }
        }

        return result;
    }

    /**
     * For the two template-backed resource types, each line group of the template becomes one
     * shape and the template's font list is saved as the state's tags. Any other type, or a
     * template without line groups, uses getShapeConfigList; if that throws, the error is logged
     * and the empty list is returned.
     */
    private List<GridShapeConfig> resolveShapes(Context context, GridItemInfo layout, int position, ItemState state) {
        List<GridShapeConfig> shapes = new ArrayList<>();
        int localShapeType = GridShapeType.BASIC_SHAPE.getValue();

        TemplateDetail details = null;
        if(layout.getResourceType() == localShapeType) {
            details = PhotoGridActivityHelperKt.getShapeGridPackage(context, layout, null);
        } else if(layout.getResourceType() == GridShapeType.PACK_SHAPE.getValue()) {
            details = PhotoGridActivityHelperKt.getShapeGridPackage(context, layout, LayoutResourcesViewModel.instance.resolveGridItem(layout));
        }

        if(details != null && details.getLineGroups() != null) {
            List<List<String>> lineGroups = details.getLineGroups();
            List<String> tags = details.fonts;
            for (List<String> coords : lineGroups) {
                GridShapeConfig shape = new GridShapeConfig();
                shape.setLines(coords);
                shapes.add(shape);
            }
            if(state != null) {
                state.setTags(tags);
            }
        } else {
            try {
                shapes = BitmapLoader.getInstance().getShapeConfigList(context, layout);
            } catch (Exception e) {
                Logger.debug("getUtilsConfigList with e:" + e);
            }

        }

        return shapes;
    }

    /**
     * Keeps only layouts in a paid state, preserving order; an empty input gives an empty list.
     */
    private List<GridItemInfo> filterVisible(ArrayList<GridItemInfo> available) {
        ArrayList<GridItemInfo> result = new ArrayList<>();
        for(GridItemInfo itemInfo : available) {
            if(ResourceStateUtils.isPaidState(itemInfo.getType())) {
                result.add(itemInfo);
            }
        }
        return result;
    }

    /**
     * Index into the preset list, reset to 0 by pickLayouts and advanced by the caller after each
     * preset pick.
     */
    private int premiumCursor;

    /**
     * Returns the first non-null preset at or after premiumCursor without moving the cursor; a
     * null list gives null.
     */
    private GridItemInfo nextFromCursor(List<GridItemInfo> layouts) {
        if(layouts == null) {
            return null;
        }
        for(int idx = this.premiumCursor; idx < layouts.size(); ++idx) {
            GridItemInfo info = layouts.get(idx);
            if(info != null) {
                return info;
            }
        }
        return null;
    }

    /**
     * Index into the free list, reset by pickLayouts and moved both here and by the caller.
     */
    private int nextIndex;

    /**
     * Returns the first free layout at or after nextIndex that is not the used layout and leaves
     * nextIndex on it. With nextIndex 1 and entry 1 the used layout, entry 2 is returned,
     * nextIndex becomes 2, and the caller moves it to 3.
     */
    private GridItemInfo nextUnused(List<GridItemInfo> layouts, String usedLayout) {
        for(int idx = nextIndex; idx < layouts.size(); ++idx) {
            GridItemInfo info = layouts.get(idx);
            if(info != null && !info.getLayoutIdOrProductId().equals(usedLayout)) {
                nextIndex = idx;
                return info;
            }
        }
        return null;
    }

    /**
     * Index into visible, kept within its size by the modulo in pickLayouts and nextAvailable.
     */
    private int rotationIndex;
    private int usedCount;

    /**
     * Reads the entry at rotationIndex, stepping past the used and cached preset layouts, and
     * returns the first other one without advancing; the caller advances. At most size - usedCount
     * entries are tried, and an empty list returns null at once.
     */
    private GridItemInfo nextAvailable(List<GridItemInfo> layouts, String usedLayout, String presetLayout) {
        int listSize = layouts.size() > 0 ? layouts.size() : 1;
        for(int idx = 0; idx < layouts.size() - usedCount; ++idx) {
            GridItemInfo info = layouts.get(rotationIndex % listSize);
            if(info != null) {
                if (info.getLayoutIdOrProductId().equals(usedLayout) || info.getLayoutIdOrProductId().equals(presetLayout)) {
                    rotationIndex = (rotationIndex + 1) % listSize;
                    continue;
                }
                return info;
            }
        }
        return null;
    }

    public void setListener(OnLayoutSelectedListener listener) {
        this.listener = listener;
    }


}
