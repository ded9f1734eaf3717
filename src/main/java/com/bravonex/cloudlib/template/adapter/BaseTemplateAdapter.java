/*
 * Shared base for the template grids. It maps each adapter position to one of four row kinds (ad
 * slot, tagged poster, header title, plain template), creates the matching holder, and binds it
 * with the column width and padding taken from the fragment. Subclasses choose which list backs
 * the rows through getItem and getItemCount, and style plain template rows in bindTemplateHolder.
 * Ad slots live in a SparseArray keyed by adapter position, and getTemplatePosition removes them
 * from a position before a subclass indexes its own list.
 */
package com.bravonex.cloudlib.template.adapter;

import com.bumptech.glide.Glide;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bravonex.baselib.common.TheApplication;
import com.bravonex.cloudlib.R;
import com.bravonex.cloudlib.ads.AdViewProvider;
import com.bravonex.cloudlib.common.UIUtils;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.TemplateManager;
import com.bravonex.cloudlib.template.ui.TemplateFragment;
import com.bravonex.cloudlib.template.adapter.holder.BaseTemplateHolder;
import com.bravonex.cloudlib.template.adapter.holder.DownloadTemplateHolder;
import com.bravonex.cloudlib.template.adapter.holder.MinimalTemplateHolder;
import com.bravonex.cloudlib.template.adapter.holder.PosterTemplateHolder;
import com.bravonex.cloudlib.template.adapter.holder.TitleTemplateHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class BaseTemplateAdapter extends RecyclerView.Adapter {
    protected final Context context;
    private LayoutInflater inflater;

    protected final TemplateFragment fragment;

    /**
     * Ad providers keyed by adapter position; a non-null entry makes that position an ad row, and
     * the array's size is the ad count that some subclasses add to their item count.
     */
    private SparseArray<AdViewProvider> adViews;
    private final View.OnClickListener clickListener;

    public abstract void addTemplates(List<TemplateInfo> templates);

    public abstract TemplateInfo getItem(int position);

    public abstract void clear();

    public abstract List<TemplateInfo> getTemplates();

    /**
     * Local templates; subclasses test membership here to decide whether a template is already
     * downloaded.
     */
    protected List<TemplateInfo> downloadedTemplates = new ArrayList<>();
    protected List<TemplateInfo> onlineTemplates = new ArrayList<>();
    /**
     * Rows of the combined view: header entries, recognised only by their non-empty cover path,
     * each followed by its group of templates.
     */
    protected List<TemplateInfo> allTemplates = new ArrayList<>();
    private int state = 0;
    /**
     * Default ad positions, set only for adapters other than DownloadedTemplateAdapter;
     * getAdPositions copies its leading entries.
     */
    private int[] adPositions;
    private final Rect padding = new Rect();
    private final int columnWidth;

    /**
     * Ids of templates bound at least once; being a set, an id bound repeatedly is stored once.
     */
    private Set<Long> shownIds = new HashSet<>();

    /**
     * Ad containers that received a freshly created ad view, exposed through getAttachedViews.
     */
    private final List<View> attachedViews = new ArrayList<>();

    /**
     * When non-empty, ad rows of a PlainTemplateAdapter get this prefix plus the adapter position
     * as their key, for example the prefix followed by 4 for the slot at position 4.
     */
    protected String keyPrefix;

    protected Drawable[] statusIcons;

    /**
     * Passed to DownloadTemplateHolder.setDownloadState to style a template title.
     */
    public enum DownloadState {
        UNDOWNLOAD,
        DOWNLOADING,
        DOWNLOADED
    }

    public BaseTemplateAdapter(TemplateFragment fragment, View.OnClickListener listener) {
        this.fragment = fragment;
        // The fragment must already be attached, because this context is dereferenced right below
        // to get an inflater and resources.
        context = fragment.getActivity();
        inflater = LayoutInflater.from(context);
        clickListener = listener;
        columnWidth = fragment.getColumnWidth();

        // A header entry carrying a string resource as its cover path is added only when there is
        // at least one favourite, and getItemViewType later turns that entry into a title row
        // because its cover path is non-empty.
        if (TemplateManager.getInstance().getFavouriteTemplates() != null) {
            onlineTemplates.addAll(TemplateManager.getInstance().getFavouriteTemplates());
            if (onlineTemplates.size() > 0) {
                TemplateInfo headerInfo = new TemplateInfo();
                headerInfo.setCoverPath(context.getResources().getString(R.string.photo_bat_etiruovaf_etalpmet_duolc));
                allTemplates.add(headerInfo);
                allTemplates.addAll(onlineTemplates);
            }
        }
        // Local templates follow the favourites with their own header; two favourites and three
        // local templates give seven entries: header, two templates, header, three templates.
        if (TemplateManager.getInstance().getLocalTemplates() != null) {
            downloadedTemplates.addAll(TemplateManager.getInstance().getLocalTemplates());
            if (downloadedTemplates.size() > 0) {
                TemplateInfo headerInfo = new TemplateInfo();
                headerInfo.setCoverPath(context.getResources().getString(R.string.photo_dedaolnwod_etalpmet_duolc));
                allTemplates.add(headerInfo);
                allTemplates.addAll(downloadedTemplates);
            }
        }

        adViews = new SparseArray<>();
        // The downloaded list gets no status icons and no default ad positions.
        if (!(this instanceof DownloadedTemplateAdapter)) {
            statusIcons = new Drawable[2];
            statusIcons[0] = context.getResources().getDrawable(R.drawable.photo_gnitiawetalpmet_noci_bilduolc);
            statusIcons[1] = context.getResources().getDrawable(R.drawable.photo_gnidaolnwodetalpmet_noci_bilduolc);
            statusIcons[0].setBounds(0, 0,
                    statusIcons[0].getIntrinsicWidth(), statusIcons[0].getIntrinsicHeight());
            statusIcons[1].setBounds(0, 0,
                    statusIcons[1].getIntrinsicWidth(), statusIcons[0].getIntrinsicHeight());
            adPositions = new int[] {4, 9};
        }

        initPadding();
    }

    /**
     * Given to each template holder at bind time: left is half a column, right a full column, top
     * zero and bottom 54 dp converted to pixels.
     */
    private void initPadding() {
        padding.left = columnWidth / 2;
        padding.right = columnWidth;
        padding.top = 0;
        padding.bottom = UIUtils
                .dpToPx(TheApplication.getAppContext().getResources(), 54f);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BaseTemplateHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    /**
     * View types come from getItemViewType. Type 1 builds an empty full-span FrameLayout that
     * bindAdView fills later, 2 a poster row, 3 a title row, and any other value a plain template
     * row.
     */
    public BaseTemplateHolder createItemHolder(ViewGroup parent, int viewType) {
        BaseTemplateHolder baseHolder;
        if (viewType == 1) {
            FrameLayout frm = new FrameLayout(context);
            StaggeredGridLayoutManager.LayoutParams slp = new StaggeredGridLayoutManager.LayoutParams(
                    StaggeredGridLayoutManager.LayoutParams.MATCH_PARENT,
                    StaggeredGridLayoutManager.LayoutParams.WRAP_CONTENT);
            // Full span makes the ad row stretch across every column of the staggered grid.
            slp.setFullSpan(true);
            frm.setLayoutParams(slp);
            baseHolder = new MinimalTemplateHolder(frm);
        } else {
            if (viewType == 2) {
                View itemView = inflater.inflate(R.layout.photo_tsil_sofni_puorg_etalpmet_bilduolc, parent, false);
                baseHolder = new PosterTemplateHolder(itemView);
            } else {
                if (viewType == 3) {
                    View itemView = inflater
                            .inflate(R.layout.photo_redivid_tsil_sofni_etalpmet_bilduolc, parent,
                                    false);
                    baseHolder = new TitleTemplateHolder(itemView);
                } else {
                    View itemView = inflater.inflate(R.layout.photo_tsil_sofni_etalpmet_bilduolc, parent, false);
                    baseHolder = new DownloadTemplateHolder(itemView);
                }
            }
        }
        return baseHolder;
    }

    abstract void bindTemplateHolder(DownloadTemplateHolder holder, TemplateInfo info);

    /**
     * Fills an ad row; without a provider at the position the row is hidden, not removed, so it
     * still occupies that position.
     */
    private void bindAdView(BaseTemplateHolder holder, int position) {
        if (holder == null) {
            return;
        }
        AdViewProvider adView = getAdAt(position);
        if (adView == null) {
            holder.itemView.setVisibility(View.GONE);
            return;
        }

        if (this instanceof PlainTemplateAdapter) {
            if (!TextUtils.isEmpty(keyPrefix)) {
                adView.setAdKey(keyPrefix + position);
            }
        }

        // A recycled container already holds the ad view as its first child, which is handed back
        // to the provider to rebind. Only a newly created view is added to the container and
        // recorded in attachedViews.
        View view = ((FrameLayout)holder.itemView).getChildAt(0);
        if (view == null) {
            view = adView.getAdView(null, (ViewGroup)holder.itemView,
                    Glide.with(TheApplication.getAppContext()));
            ((ViewGroup)holder.itemView).addView(view);
            attachedViews.add(holder.itemView);
        } else {
            adView.getAdView(view, (ViewGroup)holder.itemView,
                    Glide.with(TheApplication.getAppContext()));
        }
    }

    /**
     * Dispatches on the holder's class, which follows the view type chosen for the position; ad
     * rows are bound without a TemplateInfo and are never recorded in shownIds.
     */
    public void bindItem(BaseTemplateHolder holder, int position) {
        boolean bindInfo = false;
        TemplateInfo itemValue = null;
        if (holder instanceof TitleTemplateHolder) {
            TitleTemplateHolder titleHolder = (TitleTemplateHolder)holder;
            bindInfo = true;
            itemValue = getItem(position);
            // The cast relies on the row being laid out by a StaggeredGridLayoutManager; full span
            // puts the header on a row of its own.
            StaggeredGridLayoutManager.LayoutParams slp =
                    (StaggeredGridLayoutManager.LayoutParams) titleHolder.itemView.getLayoutParams();
            slp.setFullSpan(true);
            titleHolder.bindInfo(itemValue, position);
        } else if (holder instanceof MinimalTemplateHolder) {
            bindInfo = false;
            bindAdView(holder, position);
        } else if (holder instanceof DownloadTemplateHolder) {
            bindInfo = true;
            itemValue = getItem(position);
            ((DownloadTemplateHolder)holder).bind(itemValue,
                    columnWidth, padding, this instanceof DownloadedTemplateAdapter, clickListener, position);
            bindTemplateHolder((DownloadTemplateHolder)holder, itemValue);
        } else if (holder instanceof PosterTemplateHolder) {
            bindInfo = true;
            itemValue = getItem(position);
            PosterTemplateHolder posterHolder = (PosterTemplateHolder)(holder);

            posterHolder.setSize(itemValue, columnWidth);
            // Option controls on poster rows are bound only in the downloaded list.
            if (this instanceof DownloadedTemplateAdapter) {
                posterHolder.bindOptions(position, padding, clickListener);
            }

            posterHolder.bind(itemValue, position, itemValue.getLogoUrl(),
                    clickListener);
        }
        if (bindInfo) {
            if (itemValue != null && !shownIds.contains(itemValue.getTemplateId())) {
                shownIds.add(itemValue.getTemplateId());
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (adViews != null && adViews.get(position) != null) {
            return 1;
        }
        TemplateInfo itemValue = getItem(position);
        if (itemValue != null && itemValue.hasTags()) {
            return 2;
        }
        if (itemValue != null && !TextUtils.isEmpty(itemValue.getCoverPath())) {
            return 3;
        }

        return 0;
    }

    /**
     * Reloads the downloaded and favourite lists from TemplateManager. It leaves allTemplates as
     * it is and makes no notify call on the adapter.
     */
    public void refreshTemplates() {
        downloadedTemplates.clear();
        onlineTemplates.clear();
        if (TemplateManager.getInstance().getLocalTemplates() != null) {
            downloadedTemplates.addAll(TemplateManager.getInstance().getLocalTemplates());
        }
        if (TemplateManager.getInstance().getFavouriteTemplates() != null) {
            onlineTemplates.addAll(TemplateManager.getInstance().getFavouriteTemplates());
        }
    }

    public List<View> getAttachedViews() {
        return attachedViews;
    }

    /**
     * Returns the first getAdCount entries of adPositions, or null when there are no ad slots;
     * with two slots it returns a copy of {4, 9}.
     */
    public int[] getAdPositions() {
        int count = getAdCount();
        if (count > 0) {
            int[] positions = new int[getAdCount()];
            System.arraycopy(adPositions, 0, positions, 0, positions.length);
            return positions;
        }
        return null;
    }

    public int getAdCount() {
        if (adViews != null) {
            return adViews.size();
        }
        return 0;
    }

    public AdViewProvider getAdAt(int index) {
        if (adViews != null) {
            return adViews.get(index);
        }
        return null;
    }

    /**
     * Converts an adapter position to an index into the template list by subtracting one for each
     * ad key strictly below it. With slots keyed 4 and 9, position 10 becomes 8, position 5
     * becomes 4, and position 4 itself stays 4.
     */
    public int getTemplatePosition(int position) {
        if (adViews != null) {
            int offset = position;
            for (int i = 0; i < adViews.size(); i++) {
                if (position > adViews.keyAt(i)) {
                    offset--;
                }
            }

            position = offset;
        }

        return position;
    }

    /**
     * Sets the icons, ad providers and the downloaded and favourite lists to null after emptying
     * them; allTemplates, shownIds and the attachedViews list object itself are kept.
     */
    public void release() {
        if (statusIcons != null) {
            statusIcons[1] = null;
            statusIcons[0] = null;
            statusIcons = null;
        }

        if (adViews != null) {
            adViews.clear();
            adViews = null;
        }
        if (downloadedTemplates != null) {
            downloadedTemplates.clear();
            downloadedTemplates = null;
        }
        if (onlineTemplates != null) {
            onlineTemplates.clear();
            onlineTemplates = null;
        }

        attachedViews.clear();
    }
}
