/*
 * Wraps a RecyclerView so that a footer row follows the caller's adapter and a load-more callback
 * fires when scrolling stops near the end. setAdapter puts the caller's adapter inside
 * WrapperAdapter, which adds the footer as one extra last position and relays the inner adapter's
 * change events, while getAdapter hands back the inner adapter. LoadMoreScrollListener records the
 * last visible position on each scroll and, on idle, asks OnLoadMoreListener for more data. The
 * caller then reports onLoadComplete or onLoadFailed, which switch the footer between spinner,
 * failure text and no-more text. setLayoutManager must come before the footer text and drawable
 * setters, since it inflates the footer views they use.
 */
package com.bravonex.baselib.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bravonex.baselib.R;
import com.bravonex.baselib.common.FooterViewHolder;
import com.bravonex.baselib.network.NetworkUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 无限滚动的RecyclerView,
 * 底部自动添加加载更多的footer
 * 支持从adapter中获取ViewHolder类型，此时adapter的泛型必须指定ViewHolder类型，
 * 且在onViewRecycled等回调中会传进对应的ViewHolder类型
 */
public class EndlessRecyclerView extends RecyclerView
        implements View.OnClickListener {

    /**
     * Footer states held in loadState; LOAD_STATE_EMPTY_VIEW marks a footer removed by
     * removeFooter, which restoreState and onAttachedToWindow read as "do not put it back".
     */
    private static final int LOAD_STATE_FAILED = 1;
    private static final int LOAD_STATE_LOADING = 2;
    private static final int LOAD_STATE_NO_MORE = 3;
    private static final int LOAD_STATE_EMPTY_VIEW = 4;

    /**
     * -1 means no footer state shown yet; setAdapter resets it and it is saved with the instance
     * state so the footer can be replayed.
     */
    private int loadState = -1;

    /**
     * Null when load more was off at setAdapter, and after detach until the next attach; the
     * footer add and remove methods do nothing while it is null.
     */
    private WrapperAdapter<? extends Adapter> wrapperAdapter;
    /**
     * Footer root inflated by setLayoutManager; it and the four child views below stay null until
     * then.
     */
    private FrameLayout loadingLayout;
    private ProgressBar progressBar;
    private TextView loadFailedText;
    private FrameLayout emptyView;
    private TextView noMoreText;

    private SavedState savedState;

    private ServerTimeoutListener serverTimeoutListener;
    // 是否启用加载更多模式
    private boolean loadMoreEnabled = true;
    // 有没有可显示的无数据
    private boolean noMoreFlag = false;
    // 是否支持失败
    private boolean loadFailedFlag = false;
    // 超时模式
    private boolean timeoutMode;

    private OnScrollEnableListener scrollEnableListener;
    private OnLoadingMoreViewStateListener loadingViewStateListener;
    /**
     * Added in the constructor; its loading, isEnd and loadFinished flags are written by
     * onLoadComplete, onLoadFailed, setIsEnd and onClick.
     */
    private final LoadMoreScrollListener loadMoreScrollListener = new LoadMoreScrollListener();

    /**
     * The return value becomes the scroll listener's loading flag, so returning false leaves
     * automatic triggering armed for the next idle.
     */
    public interface OnLoadMoreListener { // 返回true表示正在加载
        boolean onLoadMore();
    }

    public interface ServerTimeoutListener { // 超时
        void onTimeout();
    }

    public interface OnLoadingMoreViewStateListener {
        void onViewState(boolean show); // true:展开底部 view，false:折叠底部 view
    }

    /**
     * onScrolled keeps lastVisibleItem current and onScrollStateChanged decides from it whether to
     * call the load-more listener.
     */
    private static class LoadMoreScrollListener extends RecyclerView.OnScrollListener {
        private int scrollState;

        /**
         * One slot per span, allocated on first use with a StaggeredGridLayoutManager.
         */
        private int lastPositions[];
        private int lastVisibleItem;
        /**
         * loading is true while a request started by onLoadMore is pending; loadFinished is set
         * after a failure and stops automatic retries until onLoadComplete or a footer click
         * clears it; isEnd stops triggering once the last page is in.
         */
        private boolean loading;
        private boolean isEnd;
        private boolean loadFinished;

        private OnLoadMoreListener loadMoreListener;
        private OnLoadingMoreViewStateListener viewStateListener;
        /**
         * Computed on the first scroll and kept afterwards.
         */
        private int layoutType = -1;
        /**
         * Number of items from the end at which loading starts; -1 (unset) and 0 both mean the
         * last item.
         */
        int loadMoreSlop = -1;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            LayoutManager layoutManager = recyclerView.getLayoutManager();

            if (layoutType == -1) {
                if (layoutManager instanceof LinearLayoutManager) {
                    layoutType = 0;
                } else if (layoutManager instanceof GridLayoutManager) {
                    layoutType = 1;
                } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                    layoutType = 2;
                } else {
                    throw new RuntimeException("Unsupported LayoutManager used. Valid ones are LinearLayoutManager, GridLayoutManager and StaggeredGridLayoutManager");
                }
            }

            switch (layoutType) {
                case 0:
                    lastVisibleItem = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                    break;
                case 1:
                    lastVisibleItem = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
                    break;
                case 2:
                    StaggeredGridLayoutManager sgm = (StaggeredGridLayoutManager) layoutManager;
                    if (lastPositions == null) {
                        lastPositions = new int[sgm.getSpanCount()];
                    }
                    sgm.findLastVisibleItemPositions(lastPositions) /*see note*/;
                    // Staggered columns end at different positions, so the largest one is the
                    // furthest item shown.
                    lastVisibleItem = findMaxPosition(lastPositions);
                    break;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            scrollState = newState;

            if (loadMoreListener == null) {
                return;
            }

            // These counts come from the layout manager and so include the footer row when it is
            // present.
            LayoutManager layoutManager = recyclerView.getLayoutManager();
            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();

            // 距离末尾多少个item时开始预加载，最小值为0（剩最后1个item时，预加载）
            int firstLoadSlop = Math.max(0, loadMoreSlop);
            // With 20 items and slop 3 this is 17, so loading starts once lastVisibleItem reaches
            // 16; with slop 0 it is 20 and loading waits for position 19, the last item.
            int firstLoadPosition = totalItemCount - firstLoadSlop;
            // A slop larger than the list, e.g. 5 with 2 items, would give -3; it falls back to
            // the item count, so loading waits for the last item.
            if (firstLoadPosition < 0) {
                firstLoadPosition = totalItemCount;
            }

            // Fires only when scrolling comes to rest, never mid-fling, and only when no request
            // is pending, the end is not reached and no failure is awaiting a retry.
            if (!loading && !isEnd && !loadFinished && visibleItemCount > 0
                    && scrollState == SCROLL_STATE_IDLE
                    && lastVisibleItem >= firstLoadPosition - 1) {
                loading = loadMoreListener.onLoadMore();   // 向上移动到第N个item时，开始预加载

                // The footer is reported as expanded only when the very last position, the footer
                // when one is added, is visible.
                if (lastVisibleItem >= totalItemCount - 1 && viewStateListener != null) {
                    // 展开加载更多的view
                    viewStateListener.onViewState(true);
                }
            }
        }

        /**
         * Needs at least one span; returns the largest entry.
         */
        private int findMaxPosition(int[] positions) {
            int max = positions[0];
            for (int position : positions) {
                if (position > max) {
                    max = position;
                }
            }
            return max;
        }
    }

    @SuppressWarnings("unchecked")
    private static class WrapperAdapter<T extends Adapter> extends Adapter<ViewHolder> {
        @Nullable
        private View footerView;
        private final T adapter;
        /**
         * Holder type the inner adapter is declared with; holder callbacks are passed on only for
         * holders of this type, which keeps the footer's holder away from an inner adapter typed
         * with its own holder class.
         */
        private final Class<? extends ViewHolder> viewHolderClass;
        private AdapterDataObserver dataObserver;

        public WrapperAdapter(T adapter) {
            this.adapter = adapter;
            // Reads the first type argument of the inner adapter's direct superclass: a class
            // extending Adapter<MyHolder> gives MyHolder. A raw superclass or a type-variable
            // argument falls back to ViewHolder, under which the footer holder is forwarded too.
            Type type = adapter.getClass().getGenericSuperclass();
            if (type instanceof ParameterizedType) {
                Type clazz = ((ParameterizedType) type).getActualTypeArguments()[0];
                if (clazz instanceof Class<?>) {
                    this.viewHolderClass = (Class<? extends ViewHolder>) clazz;
                } else {
                    this.viewHolderClass = ViewHolder.class;
                }
            } else {
                this.viewHolderClass = ViewHolder.class;
            }
            // Relays each inner change to the wrapper at the same positions, which holds because
            // the footer always sits after the inner items.
            dataObserver = new AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);
                    notifyItemRangeInserted(positionStart, itemCount);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    super.onItemRangeRemoved(positionStart, itemCount);
                    notifyItemRangeRemoved(positionStart, itemCount);
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    super.onItemRangeChanged(positionStart, itemCount);
                    notifyItemRangeChanged(positionStart, itemCount);
                }

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    super.onItemRangeMoved(fromPosition, toPosition, itemCount);
                    notifyItemMoved(fromPosition, toPosition);
                }
            };
            // Registered at construction; onDetachedFromWindow unregisters it and
            // onAttachedToWindow registers it again.
            this.adapter.registerAdapterDataObserver(dataObserver);
        }

        /**
         * Identity comparison; with no footer set, only a null argument matches.
         */
        public boolean isFooterView(View footerView) {
            return this.footerView == footerView;
        }

        public void setFooterView(View footerView) {
            this.footerView = footerView;
        }

        public void clearFooter() {
            this.footerView = null;
        }

        public void registerDataObserver() {
            adapter.registerAdapterDataObserver(dataObserver);
        }

        public void unregisterDataObserver() {
            if (dataObserver != null && adapter != null) {
                adapter.unregisterAdapterDataObserver(dataObserver);
            }
        }

        @Override
        public int getItemViewType(int position) {

            // Any position past the inner items is the footer and gets type -3000; an inner
            // adapter returning -3000 itself would get a footer holder from onCreateViewHolder.
            int realPosition = position;
            if (realPosition < adapter.getItemCount()) {
                return adapter.getItemViewType(position);
            }
            //是footerView
            return -3000;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == -3000) {
                // Uses whatever footer view is set at the moment the holder is created.
                return new FooterViewHolder(footerView);
            } else {
                return adapter.onCreateViewHolder(parent, viewType);
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The footer row is not bound here; its content is switched directly by the outer
            // view's state methods.
            if (position < adapter.getItemCount()) {
                adapter.onBindViewHolder(holder, position);
            }
        }

        @Override
        public int getItemCount() {
            // With 10 inner items this is 11 while a footer is set and 10 otherwise.
            return adapter.getItemCount()
                    + (footerView != null ? 1 : 0);
        }

        @Override
        public void onViewRecycled(ViewHolder holder) {
            if (viewHolderClass.isInstance(holder)) {
                adapter.onViewRecycled(viewHolderClass.cast(holder));
            }
        }

        @Override
        public boolean onFailedToRecycleView(ViewHolder holder) {
            if (viewHolderClass.isInstance(holder)) {
                return adapter.onFailedToRecycleView(viewHolderClass.cast(holder));
            } else {
                // Holders of other types get the default answer.
                return super.onFailedToRecycleView(holder);
            }
        }

        @Override
        public void onViewAttachedToWindow(ViewHolder holder) {
            if (viewHolderClass.isInstance(holder)) {
                adapter.onViewAttachedToWindow(viewHolderClass.cast(holder));
            }
        }

        @Override
        public void onViewDetachedFromWindow(ViewHolder holder) {
            if (viewHolderClass.isInstance(holder)) {
                adapter.onViewDetachedFromWindow(viewHolderClass.cast(holder));
            }
        }

        /**
         * Attach and detach are passed on unfiltered since they take no holder.
         */
        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            adapter.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            adapter.onDetachedFromRecyclerView(recyclerView);
        }

    }

    public EndlessRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EndlessRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Load more is on by default, so the scroll listener starts attached;
        // setEnableLoadMore(false) removes it.
        addOnScrollListener(loadMoreScrollListener);
    }

    /**
     * Only switching on is limited to before setAdapter, because setAdapter wraps the adapter only
     * while load more is on; switching off at any time just stops scroll triggering.
     */
    public void setEnableLoadMore(boolean enable) {
        if (loadMoreEnabled != enable) {
            if (enable) {// 判断当前设置了Adapter没有未可以设置情况只能在setAdapter前
                if (getAdapter() != null) {
                    throw new RuntimeException("Call before setAdapter");
                }
                addOnScrollListener(loadMoreScrollListener);
            } else {
                removeOnScrollListener(loadMoreScrollListener);
            }
            loadMoreEnabled = enable;
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // A new adapter starts with no footer state.
        loadState = -1;
        // Only a non-null adapter set while load more is on gets the footer wrapper.
        if (loadMoreEnabled && adapter != null) {
            wrapperAdapter = new WrapperAdapter<>(adapter);
            super.setAdapter(wrapperAdapter);
        } else {
            super.setAdapter(adapter);
        }
    }

    @Override
    public Adapter getAdapter() {
        // Callers get the inner adapter, never the wrapper; code that needs the footer type reads
        // super.getAdapter().
        if (wrapperAdapter != null) {
            return wrapperAdapter.adapter;
        } else {
            return super.getAdapter();
        }
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        // With load more off no footer is inflated and the layout manager is used as given.
        if (!loadMoreEnabled) {
            super.setLayoutManager(layout);
            return;
        }

        // GridLayoutManager passes as a subclass of LinearLayoutManager.
        if (!(layout instanceof LinearLayoutManager)
                && !(layout instanceof StaggeredGridLayoutManager)) {
            throw new RuntimeException("Unsupported LayoutManager used. Valid ones are LinearLayoutManager, GridLayoutManager and StaggeredGridLayoutManager");
        }

        super.setLayoutManager(layout);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without attaching so the wrapper can add it as a row; calling this method again
        // replaces the footer and its child views.
        loadingLayout = (FrameLayout) inflater.inflate(R.layout.photo_tuoyal_gnidaol_esab,
                this,
                false);
        progressBar = loadingLayout.findViewById(R.id.base_loading_progress_bar);
        noMoreText = loadingLayout.findViewById(R.id.base_loading_no_more_text);
        loadFailedText = loadingLayout.findViewById(R.id.base_loading_failed_text);
        emptyView = loadingLayout.findViewById(R.id.base_loading_empty_view);
        // A click anywhere on the footer goes to onClick, which handles retry.
        loadingLayout.setOnClickListener(this);

        if (layout instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) layout;
            // The previous lookup is kept so the caller's span sizes still apply to ordinary rows.
            final GridLayoutManager.SpanSizeLookup oldSizeLookup = grid.getSpanSizeLookup();
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // footer占满整行
                    return EndlessRecyclerView.super.getAdapter()
                            .getItemViewType(position) == -3000
                            ? grid.getSpanCount() : oldSizeLookup.getSpanSize(position);
                }
            });
        } else if (layout instanceof StaggeredGridLayoutManager) {
            // Built from the footer's inflated layout params and marked full span so the footer
            // stretches across every column.
            StaggeredGridLayoutManager.LayoutParams lp = new StaggeredGridLayoutManager.LayoutParams(loadingLayout.getLayoutParams());
            lp.setFullSpan(true);
            loadingLayout.setLayoutParams(lp);
        }
    }

    /**
     * setLayoutManager之后调用
     */
    public void setLoadingLayoutPadding(int padding) {
        if (loadingLayout != null) {
            // Only the top padding is set; left, right and bottom become 0.
            loadingLayout.setPadding(0, padding, 0, 0);
        }
    }

    public void setLoadMoreSlop(int slop) {
        if (!loadMoreEnabled) {
            return;
        }
        // Read on each scroll idle; see the firstLoadPosition example in the listener.
        loadMoreScrollListener.loadMoreSlop = slop;
    }

    public void setNoMoreText(@StringRes int resId) {
        if (!loadMoreEnabled) {
            return;
        }
        // noMoreText is null until setLayoutManager has run; setting the text also arms
        // noMoreFlag, so onLoadComplete(true) shows this text instead of removing the footer.
        noMoreText.setText(resId);
        noMoreFlag = true;
    }

    public void setNoMoreText(String noMoreStr) {
        if (!loadMoreEnabled) {
            return;
        }
        noMoreText.setText(noMoreStr);
        noMoreFlag = true;
    }

    /**
     * Clears the text and the flag, so the next onLoadComplete(true) removes the footer; unlike
     * the setters it does not check loadMoreEnabled.
     */
    public void resetNoMoreText() {
        noMoreText.setText("");
        noMoreFlag = false;
    }

    public void setLoadFailedText(@StringRes int resId) {
        if (!loadMoreEnabled) {
            return;
        }
        loadFailedText.setText(resId);
        // The flag makes onLoadFailed show the failed footer; without it a failure leaves the
        // footer as it was.
        loadFailedFlag = true;
    }

    /** The loading footer's spinner drawn with the first drawable given (left, top, right, bottom). */
    public void setLoadingDrawables(int left, int top, int right, int bottom) {
        if (!loadMoreEnabled) {
            return;
        }
        // Example: (0, id, 0, 0) picks id, the top one; all zeros leave the current drawable.
        int id = left != 0 ? left : top != 0 ? top : right != 0 ? right : bottom;
        if (id != 0) {
            progressBar.setIndeterminateDrawable(ContextCompat.getDrawable(getContext(), id));
        }
    }

    public void setLoadFailedDrawables(
            int left,
            int top,
            int right,
            int bottom) {
        if (!loadMoreEnabled) {
            return;
        }
        loadFailedText.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        // Setting drawables arms the failed footer just as setting the text does.
        loadFailedFlag = true;
    }


    public void setOnLadingMoreListener(OnLoadMoreListener listener) {
        if (!loadMoreEnabled) {
            return;
        }
        // Also used by onClick for retry; ignored while load more is off.
        loadMoreScrollListener.loadMoreListener = listener;
    }

    public void setOnLadingServerTimeoutListener(ServerTimeoutListener listener) {
        serverTimeoutListener = listener;
    }

    /**
     * Kept here for onLoadComplete, which reports collapse, and on the scroll listener, which
     * reports expand.
     */
    public void setOnLoadingMoreViewStateListener(OnLoadingMoreViewStateListener listener) {
        this.loadingViewStateListener = listener;
        if (loadMoreScrollListener != null) {
            loadMoreScrollListener.viewStateListener = listener;
        }
    }

    private boolean hasWrapper() {
        return wrapperAdapter != null;
    }

    private boolean isFooterShown() {
        // Callers must check hasWrapper first, since wrapperAdapter is dereferenced.
        return wrapperAdapter.isFooterView(loadingLayout);
    }

    private void showFailedState() {
        // The guard makes repeated calls no-ops; the hidden text and spinner are INVISIBLE so they
        // keep their space, while emptyView is GONE.
        if (loadState != LOAD_STATE_FAILED) {
            loadFailedText.setVisibility(VISIBLE);
            progressBar.setVisibility(INVISIBLE);
            noMoreText.setVisibility(INVISIBLE);
            emptyView.setVisibility(GONE);
            loadState = LOAD_STATE_FAILED;
        }
    }

    private void showLoadingState() {
        // Same pattern as showFailedState, showing only the spinner.
        if (loadState != LOAD_STATE_LOADING) {
            progressBar.setVisibility(VISIBLE);
            loadFailedText.setVisibility(INVISIBLE);
            noMoreText.setVisibility(INVISIBLE);
            emptyView.setVisibility(GONE);
            loadState = LOAD_STATE_LOADING;
        }
    }

    private void showNoMoreState() {
        // Same pattern, showing only the no-more text.
        if (loadState != LOAD_STATE_NO_MORE) {
            noMoreText.setVisibility(VISIBLE);
            loadFailedText.setVisibility(INVISIBLE);
            progressBar.setVisibility(INVISIBLE);
            emptyView.setVisibility(GONE);
            loadState = LOAD_STATE_NO_MORE;
        }
    }

    public TextView getNoMoreText() {
        return noMoreText;
    }

    /**
     * Returns true only when the footer was actually inserted; with no wrapper or a footer already
     * shown it does nothing.
     */
    private boolean addFooter() {
        if (hasWrapper()
                && !isFooterShown()) {
            wrapperAdapter.setFooterView(loadingLayout);
            // The footer is set before the notify call, so getItemCount() already counts it and the
            // footer's index is one less: with 10 items the count is 11 and the footer sits at 10.
            wrapperAdapter.notifyItemInserted(wrapperAdapter.getItemCount() - 1);
            return true;
        }
        return false;
    }

    private boolean removeFooter() {
        if (hasWrapper()
                && isFooterShown()) {
            // Marks the footer as removed so restoreState and onAttachedToWindow do not put it
            // back.
            loadState = LOAD_STATE_EMPTY_VIEW;
            wrapperAdapter.clearFooter();
            // The count is taken after clearing, so it equals the old footer index: with 10 items
            // the footer at position 10 is removed.
            wrapperAdapter.notifyItemRemoved(wrapperAdapter.getItemCount());
            return true;
        }
        return false;
    }

    private void notifyLoadingViewState(boolean show) {
        if (loadingViewStateListener != null) {
            loadingViewStateListener.onViewState(show);
        }
    }

    /**
     * Runs from onRestoreInstanceState, so the footer is replayed only if setLayoutManager has
     * already built it and an adapter is wrapped.
     */
    private void restoreState() {
        if (!loadMoreEnabled || loadingLayout == null) {
            return;
        }

        // Skips states with no footer: never shown (-1) or removed, whether saved or current.
        if (savedState != null
                && savedState.loadState != -1
                && savedState.loadState != LOAD_STATE_EMPTY_VIEW
                && loadState != LOAD_STATE_EMPTY_VIEW
                ) {
            addFooter();
            switch (savedState.loadState) {
                case LOAD_STATE_FAILED:
                    showFailedState();
                    break;

                case LOAD_STATE_LOADING:
                    showLoadingState();
                    break;

                case LOAD_STATE_NO_MORE:
                    showNoMoreState();
                    break;
            }
        }
    }

    /**
     * 数据append完成..
     */
    public void onLoadComplete(boolean isEnd) {
        if (!loadMoreEnabled) {
            return;
        }

        if (isEnd) {
            if (noMoreFlag) {
                addFooter();
                showNoMoreState();
            } else {
                removeFooter();
            }
        } else {
            addFooter();
            showLoadingState();
        }
        // Collapse is reported for every outcome.
        notifyLoadingViewState(false);

        // Clearing loading and loadFinished re-arms automatic loading unless isEnd is now true.
        loadMoreScrollListener.isEnd = isEnd;
        loadMoreScrollListener.loading = false;
        loadMoreScrollListener.loadFinished = false;
    }

    /**
     * Changes only the trigger flag; the footer is left as it is.
     */
    public void setIsEnd(boolean isEnd) {
        loadMoreScrollListener.isEnd = isEnd;
    }

    /**
     * loadMore 发生错误
     */
    public void onLoadFailed() {
        if (!loadMoreEnabled) {
            return;
        }

        // Without a failed text or drawable set, the footer keeps its current look.
        if (loadFailedFlag) {
            addFooter();
            showFailedState();
        }
        loadMoreScrollListener.loading = false;
        // Blocks automatic loading on scroll until the footer is clicked or onLoadComplete runs.
        loadMoreScrollListener.loadFinished = true;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The wrapper dropped on detach is taken back from the RecyclerView, with its observer and
        // the footer it showed, and the list is told that its rows may have changed meanwhile.
        if (!hasWrapper() && super.getAdapter() instanceof WrapperAdapter) {
            wrapperAdapter = (WrapperAdapter<? extends Adapter>) super.getAdapter();
            wrapperAdapter.registerDataObserver();
            // The footer comes back only for a state that had one; its child views were not
            // changed on detach, so it shows as before.
            if (loadState != -1 && loadState != LOAD_STATE_EMPTY_VIEW) {
                wrapperAdapter.setFooterView(loadingLayout);
            }
            wrapperAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The wrapper is dropped on detach and taken back on attach. Until then getAdapter returns
        // the wrapper, which the RecyclerView still holds, through super, and the footer methods
        // are no-ops.
        if (hasWrapper()) {
            wrapperAdapter.clearFooter();
            wrapperAdapter.unregisterDataObserver();
            wrapperAdapter = null;
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Only loadState is added to the parent's state; flags, texts and listeners are not saved.
        SavedState ss = new SavedState(super.onSaveInstanceState());
        ss.loadState = loadState;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Expects the state produced by onSaveInstanceState here; any other Parcelable fails the
        // cast.
        savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        restoreState();
    }


    @Override
    public void onClick(View view) {

        // In timeout mode the whole footer acts as a retry for the server timeout listener,
        // whatever it shows.
        if (timeoutMode) {
            // Without a network connection only the dialog is shown and the footer stays as it is.
            if (getContext() != null && !NetworkUtils.isNetworkConnected(getContext())) {
                NetworkUtils.showNoNetworkDialogWithClick(getContext(), null);
                return;
            }
            showLoadingState();

            if (serverTimeoutListener != null) {
                serverTimeoutListener.onTimeout();
            }
        } else if (loadFailedText.isShown()
                && loadMoreScrollListener.loadMoreListener != null) {

            if (getContext() != null && !NetworkUtils.isNetworkConnected(getContext())) {
                NetworkUtils.showNoNetworkDialogWithClick(getContext(), null);
                return;
            }
            showLoadingState();
            // Clears the failure block and records whether the listener started a new request.
            loadMoreScrollListener.loadFinished = false;
            loadMoreScrollListener.loading = loadMoreScrollListener.loadMoreListener.onLoadMore();
        }
    }

    public void setOnScrollEnableListener(OnScrollEnableListener scrollEnableListener) {
        this.scrollEnableListener = scrollEnableListener;
    }

    public interface OnScrollEnableListener {

    }

    /**
     * The parcel holds the parent state followed by loadState; writeToParcel and the Parcel
     * constructor must keep that order.
     */
    private static class SavedState implements Parcelable {

        /**
         * Stands for "no parent state": a null read from a parcel becomes EMPTY_STATE, and passing
         * EMPTY_STATE to the public constructor turns it back into null.
         */
        public static final SavedState EMPTY_STATE = new SavedState();

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };

        Parcelable superState;
        int loadState;

        SavedState(Parcelable superState) {
            this.superState = superState == EMPTY_STATE ? null : superState;
        }

        private SavedState(Parcel in) {
            // RecyclerView's class loader is used to read the parent state.
            Parcelable superState = in.readParcelable(RecyclerView.class.getClassLoader());
            this.superState = superState != null ? superState : EMPTY_STATE;

            loadState = in.readInt();
        }

        private SavedState() {
            this.superState = null;
        }

        public Parcelable getSuperState() {
            return superState;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(superState, flags);

            dest.writeInt(loadState);
        }
    }

}
