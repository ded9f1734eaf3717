/*
 * Shows templates in a two-column staggered grid and turns user actions into Handler messages,
 * while load results come back through onTemplateEvent. newInstance picks a subclass by type, and
 * onCreate builds the matching adapter before any view exists. Becoming visible either restores a
 * list and scroll position saved earlier or starts a first load. Load requests, template actions
 * and teardown signals are posted to the TemplateHandler as Message objects carrying a code and a
 * payload. A static ScrollOffsetCache shared by all instances tracks scroll distance per class and
 * type, so saveScrollState must run before the later visible pass that restores it.
 */
package com.bravonex.cloudlib.template.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravonex.baselib.premium.PremiumCheck;
import com.bravonex.baselib.common.AbstractFragment;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.event.DisposableUtils;
import com.bravonex.baselib.event.RxBus;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.resources.ResourceRequest;
import com.bravonex.baselib.view.EndlessRecyclerView;
import com.bravonex.cloudlib.R;
import com.bravonex.cloudlib.ads.AdUtils;
import com.bravonex.cloudlib.common.UIUtils;
import com.bravonex.cloudlib.sns.FailedTipPopup;
import com.bravonex.cloudlib.template.TemplateDialogFactory;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.TemplateManager;
import com.bravonex.cloudlib.template.adapter.AllTemplateAdapter;
import com.bravonex.cloudlib.template.adapter.BaseTemplateAdapter;
import com.bravonex.cloudlib.template.adapter.DownloadedTemplateAdapter;
import com.bravonex.cloudlib.template.adapter.HotTemplateAdapter;
import com.bravonex.cloudlib.template.adapter.OnlineTemplateAdapter;
import com.bravonex.cloudlib.template.adapter.PlainTemplateAdapter;
import com.bravonex.cloudlib.template.download.TemplateAction;
import com.bravonex.cloudlib.template.download.TemplateHandler;
import com.bravonex.cloudlib.template.download.TemplateListener;
import com.bravonex.cloudlib.template.download.TemplateLoadTask;
import com.bravonex.cloudlib.template.download.TemplateRequest;
import com.bravonex.cloudlib.template.download.TemplateResult;
import com.bravonex.util.holder.InstanceHolder;

import java.util.HashMap;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

/**
 * This is the base fragment that displays a list of templates.
 *
 * It supports scrolling persistence and on-demand downloading.
 */
public class TemplateFragment extends AbstractFragment implements
        View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        EndlessRecyclerView.OnLoadMoreListener,
        FailedTipPopup.RetryCallback {

    /**
     * Shared by every instance and keyed by class simple name plus type, so two fragments of the
     * same class and type read and write the same offsets.
     */
    private static final ScrollOffsetCache scrollOffsets = new ScrollOffsetCache();

    protected SwipeRefreshLayout swipeLayout;
    protected EndlessRecyclerView recyclerView;
    protected LinearLayout emptyView;
    protected Button getMoreButton;
    protected TextView textView;

    /**
     * Set only in onAttach when the activity implements TemplateListener; otherwise it stays null.
     */
    protected TemplateListener listener;
    /**
     * Assigned by newInstance rather than from arguments; sendMessage drops every message while it
     * is null.
     */
    protected Handler handler;

    private RecyclerView.LayoutManager layoutManager;

    protected BaseTemplateAdapter adapter;

    /**
     * Width in pixels of one grid column, computed once in onCreate from the screen width.
     */
    protected int columnWidth;
    protected int spacing;

    /**
     * Taken from the last result handled by handleMoreTemplates and passed to the footer so it
     * knows whether more pages exist.
     */
    private boolean hasMore;
    private boolean loaded;
    private boolean isPremium;
    /**
     * Stored by setPendingRefresh only when a callback exists, or set directly when a load fails
     * on an empty list; stopTiming reads it.
     */
    private boolean pendingRefresh;
    /**
     * Set by markNeedsRefresh and cleared after one visible pass, so a restore is attempted at
     * most once per mark.
     */
    private boolean needsRefresh;

    /**
     * Next page to request: reset to 1 on refresh, advanced after each appended result, and
     * replaced by the stored group id on restore.
     */
    private int page = 1;

    private int type;
    /**
     * Used only by NEWEST, where it is sent as the category id.
     */
    private int subType;

    private Disposable subscription;
    private TemplateLoadTask loadTask;

    private Callback callback;


    public void setCallback(Callback callback) {
        this.callback = callback;
    }


    /**
     * Same as the full overload with subType 0.
     */
    public static TemplateFragment newInstance(final int type,
                                               final TemplateHandler handler,
                                               final InstanceHolder instanceHolder,
                                               Callback callback) {
        return newInstance(type, 0, handler, instanceHolder, callback);
    }

    public static TemplateFragment newInstance(final int type,
                                               final int subType,
                                               final TemplateHandler handler,
                                               final InstanceHolder instanceHolder,
                                               Callback callback) {
        TemplateFragment fragment;

        // LOCAL, ONLINE and ALL get subclasses; any other value, including an unknown one, gets a
        // plain TemplateFragment, whose createAdapter then throws in onCreate.
        switch (type) {
            case Type.LOCAL:
                fragment = new LocalFragment();
                break;

            case Type.ONLINE:
                fragment = new FavouriteFragment();
                break;

            case Type.ALL:
                fragment = new FavouriteAndDownloadedFragment();
                break;

            default:
                fragment = new TemplateFragment();
                break;
        }

        // Set on the instance before it is attached, because onCreate calls createAdapter, which
        // reads type.
        fragment.type = type;
        fragment.subType = subType;
        fragment.handler = handler;
        fragment.setCallback(callback);

        return fragment;
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);

        // Casts only when the activity implements the interface, so a host without it leaves
        // listener null.
        if (activity instanceof TemplateListener) {
            listener = (TemplateListener) activity;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final DisplayMetrics outMetrics = getResources().getDisplayMetrics();
        int deviceWidth = outMetrics.widthPixels;

        spacing = UIUtils.dpToPx(getResources(), 16);
        // Padding gives spacing/2 on each side and each item gets spacing/2 on both sides, so two
        // columns use 3 × spacing in all, 1.5 × spacing per column. If the screen is 1080 px and
        // dpToPx returns 48, each column is 540 − 72 = 468 px.
        columnWidth = (deviceWidth / 2) - (spacing * 3 / 2);

        // Read once here, so a change in paid status is not seen until the fragment is created
        // again.
        isPremium = PremiumCheck.isPaidUser();

        // The adapter must exist before onCreateView, because setupRecyclerView attaches it; the
        // subscription started next is disposed in onDestroy.
        adapter = createAdapter();
        subscribeResourceChanges();
    }

    /**
     * Maps all six Type values to an adapter; REAL_TIME and NEWEST share one adapter class.
     * Subclasses may override it, and any other value throws.
     */
    protected BaseTemplateAdapter createAdapter() {
        switch (type) {
            case Type.NORMAL:
                return new PlainTemplateAdapter(this, this);

            case Type.REAL_TIME:
            case Type.NEWEST:
                return new HotTemplateAdapter(this, this);

            case Type.LOCAL:
                return new DownloadedTemplateAdapter(this, this);

            case Type.ONLINE:
                return new OnlineTemplateAdapter(this, this);

            case Type.ALL:
                return new AllTemplateAdapter(this, this);
        }

        throw new IllegalArgumentException("Unknown fragment type!");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View rootView =
                inflater.inflate(R.layout.photo_tnemgarf_etalpmet_bilduolc, container, false);
        // Sets the end position of the pull-to-refresh spinner.
        int swipeStart = UIUtils.dpToPx(getResources(), 48);

        swipeLayout = rootView.findViewById(R.id.template_swipe_layout);
        swipeLayout.setColorSchemeColors(0xff008000, 0xffff0000, 0xffffa500, 0xffffff00);
        swipeLayout.setProgressViewOffset(false, 0, swipeStart);
        swipeLayout.setOnRefreshListener(this);

        recyclerView = rootView.findViewById(R.id.template_recyclerview);
        emptyView = rootView.findViewById(R.id.template_empty_view);
        getMoreButton = rootView.findViewById(R.id.template_get_more_btn);
        textView = rootView.findViewById(R.id.template_text);

        getMoreButton.setOnClickListener(this);

        // Only types other than LOCAL and ONLINE make the text tappable with a drawable below it;
        // tapping it forces a refresh in onClick.
        if (type != Type.LOCAL && type != Type.ONLINE) {
            textView.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, 0, R.drawable.photo_hserferdaolpu_noci);
            textView.setCompoundDrawablePadding(UIUtils.dpToPx(getResources(), 5));
            textView.setOnClickListener(this);
        }

        // Receives the recycler view itself, not the root view; setupRecyclerView casts it.
        setupRecyclerView(recyclerView);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // NEWEST sets its own visible hint on the first load instead of waiting for the host to
        // set it.
        if (type == Type.NEWEST && isFirstLoad()) {
            setUserVisibleHint(true);
        }
    }

    @Override
    protected void onVisible(boolean visible) {
        super.onVisible(visible);

        // The value of loaded is only set here; only a page whose list is still empty loads below.
        if (!loaded) {
            loaded = true;
        }

        if (visible) {
            if (needsRefresh) {
                List<TemplateInfo> list = null;

                // Only NORMAL and REAL_TIME store their list in saveScrollState, so only they take
                // one back.
                if (type == Type.NORMAL || type == Type.REAL_TIME) {
                    list = TemplateManager.getInstance().takePendingTemplates();
                }

                // LOCAL and ONLINE always take the restore path; NORMAL and REAL_TIME take it only
                // when a non-empty list came back; NEWEST and every other case fall back to a
                // fresh load.
                if ((list != null && !list.isEmpty()) || type == Type.LOCAL || type == Type.ONLINE) {
                    page = TemplateManager.getInstance().getGroupId();

                    if (type == Type.NORMAL || type == Type.REAL_TIME) {
                        adapter.addTemplates(list);
                        adapter.notifyDataSetChanged();
                    }

                    // The scroll is posted so it runs after the new items have been laid out.
                    // restoreOffset removes the saved value, so a second run would scroll by 0.
                    if (DialogUtils.canPostOnAnimation()) {
                        recyclerView.postOnAnimation(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.scrollBy(0, scrollOffsets.restoreOffset(TemplateFragment.this));
                            }
                        });
                    } else {
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.scrollBy(0, scrollOffsets.restoreOffset(TemplateFragment.this));
                            }
                        });
                    }
                } else {
                    loadInitial();
                }

                // The flag is cleared only after a restore or fallback load has been started. A
                // later visibility change then does not restore again.
                needsRefresh = false;
            } else if (adapter.getItemCount() == 0) {
                // Without a pending restore, an empty adapter starts a load each time the page
                // becomes visible.
                loadInitial();
            }
        }
    }

    /**
     * Only NORMAL, REAL_TIME and NEWEST load from the network here; the other types do nothing.
     * The pending flag is cleared first, then the request is sent and the spinner is shown.
     */
    private void loadInitial() {
        if (type == Type.NORMAL || type == Type.REAL_TIME || type == Type.NEWEST) {
            setPendingRefresh(false);

            requestTemplates(true, false);

            swipeLayout.setEnabled(true);
            swipeLayout.setRefreshing(true);
        }
    }

    /**
     * When refreshing is true, page 1 is requested and the first-page flag is set. forceRefresh is
     * passed through unchanged in the request.
     */
    private void requestTemplates(boolean refreshing, boolean forceRefresh) {
        if (refreshing) {
            page = 1;
        }

        // request type and category id sent with the load request
        int requestType = 0;
        int categoryId = 0;
        // Types without a case send request type 0 and category 0.
        switch (type) {
            case Type.REAL_TIME:
                requestType = 161;
                break;

            case Type.NORMAL:
                requestType = 160;
                break;

            case Type.NEWEST:
                requestType = 163;
                categoryId = subType;
                break;

            default:
                break;
        }

        // load a page of 20 templates
        sendMessage(handler, 8960,
                TemplateRequest.create(requestType, categoryId, page, 20,
                        page == 1, true, refreshing, forceRefresh));
    }

    /**
     * Each item gets spacing/2 on both sides and spacing below. The list has spacing/2 side
     * padding and spacing on top, and padding clipping is off so items scroll through the padded
     * area.
     */
    protected void setupRecyclerView(View rootView) {
        recyclerView = (EndlessRecyclerView) rootView;
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
                outRect.left = outRect.right = spacing / 2;
                outRect.bottom = spacing;
            }
        });
        recyclerView.setPadding(spacing / 2, spacing, spacing / 2, 0);
        recyclerView.setClipToPadding(false);

        layoutManager =
                new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);
        // Adds each vertical scroll delta to the shared cache; scrolling up subtracts, and the
        // cache keeps the total at 0 or above.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                scrollOffsets.addOffset(TemplateFragment.this, dy);
            }
        });

        recyclerView.setOnLadingMoreListener(this);
        recyclerView.setLoadMoreSlop(10);
        recyclerView.setNoMoreText(R.string.photo_setalpmet_erom_on_duolc);
        recyclerView.setLoadFailedText(R.string.photo_deliaf_daol_nommoc_duolc);
        recyclerView.setLoadingDrawables(0, 0, R.drawable.photo_yarg_gnidaol_bil_duolc, 0);
    }

    public BaseTemplateAdapter getAdapter() {
        return adapter;
    }

    public int getColumnWidth() {
        return columnWidth;
    }

    /**
     * Checks run in order: a local template first; then premium, a non-zero value type or ad-free
     * status downloads directly; then a template that is still locked goes to the listener. For
     * example, a remote template with value type 0, shown to a free user without ad-free status
     * and not yet unlocked, reaches listener.onTemplate.
     */
    private void handleTemplateTap(TemplateInfo info) {
        // 177 applies a local template, 178 downloads it
        if (TemplateManager.getInstance().isLocal(info)) {
            sendMessage(handler, 8977, TemplateAction.create(
                    177, info));
        } else if (isPremium || info.getValueType() != 0 || AdUtils.isAdFree()) {
            sendMessage(handler, 8977, TemplateAction.create(
                    178, info));
        } else if (!TemplateManager.getInstance().isUnlocked(info)) {
            listener.onTemplate(info);
        } else {
            sendMessage(handler, 8977, TemplateAction.create(
                    178, info));
        }
    }

    /**
     * Template cells carry their adapter position as an Integer tag; a position with no item is
     * ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.template_image_group) {
            int position = (Integer) v.getTag();
            TemplateInfo info = adapter.getItem(position);
            if (info == null) {
                return;
            }

            if (info.hasTags()) {
                openTemplateDialog(info);
            } else {
                handleTemplateTap(info);
            }

            return;
        }

        // These buttons are forwarded only when a listener exists; otherwise control falls through
        // to the text check, which does not match them.
        if (id == R.id.template_favourite_btn || id == R.id.template_local_btn ||
                id == R.id.template_get_more_btn) {
            if (listener != null) {
                listener.clickTemplateButton(v);
                return;
            }
        }

        // The forced refresh starts only when a network is connected, and the text is hidden while
        // it runs.
        if (id == R.id.template_text) {
            if (NetworkUtils.isNetworkConnected(getActivity())) {
                requestTemplates(true, true);
                if (swipeLayout != null) {
                    swipeLayout.setRefreshing(true);
                }
                textView.setVisibility(View.GONE);
            } else {
                NetworkUtils.showNoNetworkDialog(getActivity());
            }
        }
    }

    /**
     * Tagged templates open a picker: local ones open the bundle fragment, others a detail dialog.
     * Both send action 177 for the template the user chooses.
     */
    private void openTemplateDialog(TemplateInfo info) {
        if (TemplateManager.getInstance().isLocal(info)) {
            openBundleFragment(info);
        } else {
            DialogFragment fragment = TemplateDialogFactory.createDetailDialog(
                    getContext(), info, (byte) 9,
                    new TemplateBundleFragment.OnTemplateSelectedListener() {
                        @Override
                        public void onTemplateSelected(TemplateInfo info) {
                            if (info == null) {
                                return;
                            }

                            sendMessage(handler, 8977,
                                    TemplateAction.create(177, info));
                        }
                    });
            // onActivityResult looks up this same tag, so the two strings must stay equal.
            DialogUtils.showDialog(getChildFragmentManager(),
                    fragment, "PostGroupDetaildialog");
        }
    }

    private void openBundleFragment(TemplateInfo info) {
        TemplateBundleFragment fragment =
                TemplateBundleFragment.newInstance(info, new TemplateBundleFragment.OnTemplateSelectedListener() {
                    @Override
                    public void onTemplateSelected(TemplateInfo info) {
                        if (info == null) {
                            return;
                        }

                        sendMessage(handler, 8977, TemplateAction.create(
                                177, info));
                    }
                });
        DialogUtils.showDialog(getChildFragmentManager(), fragment, "TemplateBundleFragment");
    }

    /**
     * Called from the failed-load popup; it retries only when a network is connected.
     */
    @Override
    public void onRetry() {
        if (NetworkUtils.isNetworkConnected(getActivity())) {
            loadInitial();
        } else {
            NetworkUtils.showNoNetworkDialog(getActivity());
        }
    }

    /**
     * Sends the current pending flag again so the callback is notified once more.
     */
    public void startTiming() {
        setPendingRefresh(pendingRefresh);
    }

    /**
     * Ignored while the fragment is not added; without a callback the flag is not stored at all.
     */
    public void setPendingRefresh(boolean pendingRefresh) {
        if (!isAdded()) {
            return;
        }

        if (callback != null) {
            this.pendingRefresh = pendingRefresh;
            callback.onPendingChanged();
        }
    }

    /**
     * Asks the callback to show the retry tip only when a failed load left the flag set.
     */
    public void stopTiming() {
        if (!isAdded()) {
            return;
        }

        if (callback != null && pendingRefresh) {
            callback.onShareRequested(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaches the adapter from the view, but the adapter itself is kept until onDestroy;
        // later code checks recyclerView for null before using it.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView = null;
        }

        setPendingRefresh(false);
    }

    /**
     * Teardown order: release the handler and send 8999 and 8998, release and drop the adapter,
     * cancel any load task, then end the resource subscription before the superclass call.
     */
    @Override
    public void onDestroy() {
        if (handler != null) {
            ((TemplateHandler) handler).release();

            sendMessage(handler, 8999, null);
            sendMessage(handler, 8998, null);
        }

        if (adapter != null) {
            adapter.release();

            adapter = null;
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        unsubscribeResourceChanges();
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        requestTemplates(true, true);
    }

    @Override
    public boolean onLoadMore() {
        // Load-more requests the next page for NEWEST, the only paged type, when no refresh is
        // running, and returning true means a load was started. Other types load their whole list at
        // once and only end the footer with "has more".
        if (recyclerView != null && !swipeLayout.isRefreshing()) {
            if (type == Type.NEWEST) {
                requestTemplates(false, false);
                return true;
            }
            recyclerView.onLoadComplete(true);
        }

        return false;
    }

    /**
     * Uses a pooled Message; with a null handler the message is never built.
     */
    protected void sendMessage(Handler handler, int action, Object object) {
        if (handler == null) {
            return;
        }

        Message msg = Message.obtain();
        msg.what = action;
        msg.obj = object;
        handler.sendMessage(msg);
    }

    public void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * For each ad position that the first visible item of either column has reached, subtracts the
     * height of the attached view at the same index from the running offset. The loop stops at the
     * first ad position neither column has reached. For example, ad positions {4, 12} with first
     * visible items {6, 5}: position 4 is reached, so views[0]'s height is subtracted; position 12
     * is not, so the loop ends. REAL_TIME is skipped.
     */
    private void adjustScrollOffsets() {
        if (adapter == null || type == Type.REAL_TIME) {
            return;
        }

        List<View> views = adapter.getAttachedViews();
        StaggeredGridLayoutManager manager =
                (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
        // Reading two entries assumes the two spans set up in setupRecyclerView.
        int[] topItems = manager.findFirstVisibleItemPositions(null) /*see note*/;
        int[] adIndexes = adapter.getAdPositions();

        int len = adIndexes == null ? 0 : adIndexes.length;
        for (int i = 0; i < len && i < views.size()
                && (topItems[0] >= adIndexes[i] || topItems[1] >= adIndexes[i]); ++i) {
            View view = views.get(i);
            scrollOffsets.addOffset(this, -view.getHeight());
        }
    }

    /**
     * The next visible pass then restores the saved list and offset instead of loading.
     */
    public void markNeedsRefresh() {
        needsRefresh = true;
    }

    /**
     * Saving current scroll state of the recycler view for the next time to restore it.
     */
    public void saveScrollState() {
        // Order matters: the list and page are stored, ad heights are taken off, and then the
        // offset is saved. saveOffsets also clears the running offsets for every key, not just
        // this one.
        if (adapter != null && (type == Type.NORMAL || type == Type.REAL_TIME)) {
            TemplateManager.getInstance().setPendingGroup(page, adapter.getTemplates());
        }

        adjustScrollOffsets();
        scrollOffsets.saveOffsets(this);
    }

    /**
     * Static, so it drops saved offsets and the pending group for all fragments at once.
     */
    public static void resetScrollState() {
        scrollOffsets.clearAll();
        TemplateManager.getInstance().clearPendingGroup();
    }

    /**
     * Dispatch follows the flags: success first, then fromCache, otherwise the error path. A
     * detached fragment ignores the result.
     */
    public void onTemplateEvent(TemplateResult event) {
        if (isDetached()) {
            return;
        }

        if (event.success) {
            handleTemplateList(event);
        } else if (event.fromCache) {
            handleMoreTemplates(event);
        } else {
            handleLoadError(event);
        }
    }

    /**
     * A result with notify set replaces the list; otherwise it appends. Page, footer and spinner
     * are left unchanged.
     */
    private void handleTemplateList(TemplateResult event) {
        if (adapter == null) {
            return;
        }

        if (event.data instanceof List) {
            if (event.notify) {
                adapter.clear();
            }

            adapter.addTemplates((List<TemplateInfo>) event.data);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The page advances only when a list was appended, so a result without a list asks for the
     * same page next time. The footer gets hasMore and any running spinner stops.
     */
    private void handleMoreTemplates(TemplateResult event) {
        hasMore = event.hasMore;

        if (adapter != null && event.data instanceof List) {
            if (event.notify) {
                adapter.clear();
            }

            adapter.addTemplates((List<TemplateInfo>) event.data);
            adapter.notifyDataSetChanged();

            textView.setVisibility(View.GONE);
            ++page;
        }

        if (recyclerView != null) {
            recyclerView.onLoadComplete(hasMore);
        }

        if (swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * With an empty list and a callback, the retry tip is shown, pull-to-refresh is disabled and
     * pendingRefresh is set, then the method returns before the spinner logic. An empty list
     * without a callback goes on to the spinner logic.
     */
    private void handleLoadError(TemplateResult event) {
        if (adapter == null) {
            // nothing to do
        } else if (adapter.getItemCount() == 0) {
            if (isAdded() && callback != null) {
                callback.onShareRequested(this);

                swipeLayout.setRefreshing(false);
                swipeLayout.setEnabled(false);
                pendingRefresh = true;

                return;
            }
        } else {
            textView.setVisibility(View.GONE);
        }

        // A failure during a refresh of page 1 reports empty templates to the callback; a failure
        // with no refresh running marks the footer as failed.
        if (swipeLayout.isRefreshing()) {
            if (isAdded() && callback != null && page == 1) {
                callback.onEmptyTemplates();
            }

            swipeLayout.setRefreshing(false);
        } else if (recyclerView != null) {
            recyclerView.onLoadFailed();
        }
    }

    /**
     * Listens on the main thread for any ResourceRequest whose info is a TemplateInfo and redraws
     * the adapter's templates. Errors and completion are ignored. The raw Consumer types need the
     * casts in each accept.
     */
    private void subscribeResourceChanges() {
        subscription = RxBus.getInstance()
                .toObservable(ResourceRequest.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object object) throws Exception {
                        handleResource((ResourceRequest) object);
                    }

                    public void handleResource(ResourceRequest request) throws Exception {
                        if (request.getInfo() instanceof TemplateInfo) {
                            if (adapter != null) {
                                adapter.refreshTemplates();
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object object) throws Exception {
                        handleError((Throwable) object);
                    }

                    public void handleError(Throwable error) throws Exception {
                        // ignored
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        // ignored
                    }
                });
    }

    /**
     * Hands the subscription to DisposableUtils before disposing it; the null check lets this run
     * more than once.
     */
    private void unsubscribeResourceChanges() {
        if (subscription == null) {
            return;
        }

        DisposableUtils.addDisposable(subscription);
        subscription.dispose();
        subscription = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for request 10001 are passed to the detail dialog, found by the tag it was shown
        // with.
        if (requestCode == 10001) {
            Fragment fragment = getChildFragmentManager().findFragmentByTag(
                    "PostGroupDetaildialog");
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public interface Type {
        /**
         * LOCAL, ONLINE and ALL create {@link LocalFragment}, {@link FavouriteFragment}
         * and {@link FavouriteAndDownloadedFragment}; the other types create a plain
         * TemplateFragment.
         */
        int NORMAL = 0;
        int REAL_TIME = 1;
        int LOCAL = 2;
        int ONLINE = 3;

        int NEWEST = 4;
        int ALL = 5;
    }

    /**
     * Host hooks: a retry tip after a failed empty load, an empty first page, and changes to the
     * pending flag.
     */
    public interface Callback {

        void onShareRequested(FailedTipPopup.RetryCallback callback);

        void onEmptyTemplates();

        void onPendingChanged();

    }

    /**
     * Holds two maps: running offsets updated while scrolling, and one saved snapshot per key
     * waiting to be restored.
     */
    private static class ScrollOffsetCache {

        private final HashMap<String, Integer> currentOffsets = new HashMap<>();
        private final HashMap<String, Integer> savedOffsets = new HashMap<>();

        /**
         * For example, a LocalFragment of type 2 uses the key "LocalFragment-2".
         */
        private String keyOf(TemplateFragment fragment) {
            String name =  fragment.getClass().getSimpleName();
            String type =  String.valueOf(fragment.type);
            return name + "-" + type;
        }

        private void addOffset(TemplateFragment fragment, int value) {
            String key = keyOf(fragment);
            Integer offset = currentOffsets.get(key);

            offset = (offset != null ? offset : 0) + value;
            // The running total never goes below 0: a total of 30 plus a delta of −50 becomes 0.
            offset = offset >= 0 ? offset : 0;

            currentOffsets.put(key, offset);
        }

        private void saveOffsets(TemplateFragment fragment) {
            String key = keyOf(fragment);

            // Saves this key's total, or null if it never scrolled, and then clears all running
            // totals.
            savedOffsets.put(key, currentOffsets.get(key));
            currentOffsets.clear();
        }

        private int restoreOffset(TemplateFragment fragment) {
            String key = keyOf(fragment);
            // Removing the value makes a restore one-shot; a missing key gives 0.
            Integer offset = savedOffsets.remove(key);

            return offset != null ? offset : 0;
        }

        private void clearAll() {
            currentOffsets.clear();
            savedOffsets.clear();
        }

    }

}
