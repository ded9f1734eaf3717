/*
 * Places header views first, then the wrapped adapter's items shifted by the header count, then
 * footer views. Any change the wrapped adapter reports comes back as a full refresh. Headers and
 * footers share two reserved view types, whose holders are empty FrameLayouts; binding moves the
 * matching view into the frame.
 */
package com.bravonex.baselib.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a list adapter with header views before its items and footer views after them (a missing
 * class: written from its callers). Changes of the wrapped adapter reach the list as a whole;
 * headers and footers span every column of a staggered grid.
 */
public class HeaderFooterAdapter<A extends RecyclerView.Adapter> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The wrapped adapter's own view types must differ from these two values, or
     * onCreateViewHolder takes its rows for headers or footers.
     */
    private static final int TYPE_HEADER = Integer.MIN_VALUE;
    private static final int TYPE_FOOTER = Integer.MIN_VALUE + 1;

    private final A wrapped;
    private final List<View> headers = new ArrayList<>();
    private final List<View> footers = new ArrayList<>();
    private final RecyclerView.AdapterDataObserver observer;

    public HeaderFooterAdapter(A wrapped) {
        this.wrapped = wrapped;
        // Each reported range is turned into notifyDataSetChanged rather than a range notice,
        // which would need its positions shifted by the header count.
        observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }
        };
        wrapped.registerAdapterDataObserver(observer);
    }

    public A getWrappedAdapter() {
        return wrapped;
    }

    public void addHeaderView(View view) {
        headers.add(view);
    }

    public void addFooterView(View view) {
        footers.add(view);
    }

    public void removeFooterView(View view) {
        footers.remove(view);
    }

    public void clearHeaderViews() {
        headers.clear();
    }

    public void clearFooterViews() {
        footers.clear();
    }

    /** Stops following the wrapped adapter's changes. */
    public void release() {
        // The wrapped adapter holds this observer, and through it this wrapper, until it is
        // unregistered here.
        wrapped.unregisterAdapterDataObserver(observer);
    }

    public boolean hasFooterView(View view) {
        return footers.contains(view);
    }

    @Override
    public int getItemCount() {
        // With 1 header, 5 items and 2 footers there are 8 rows: 0 is the header, 1 to 5 the
        // items, 6 and 7 the footers.
        return headers.size() + wrapped.getItemCount() + footers.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headers.size()) {
            return TYPE_HEADER;
        }
        // In the example, position 6 gives inner 5, which is past the last item, so it is a
        // footer.
        int inner = position - headers.size();
        if (inner >= wrapped.getItemCount()) {
            return TYPE_FOOTER;
        }
        return wrapped.getItemViewType(inner);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER || viewType == TYPE_FOOTER) {
            FrameLayout frame = new FrameLayout(parent.getContext());
            // Full span only matters under a StaggeredGridLayoutManager, where it stretches the
            // frame across every column.
            StaggeredGridLayoutManager.LayoutParams lp = new StaggeredGridLayoutManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setFullSpan(true);
            frame.setLayoutParams(lp);
            return new FooterViewHolder(frame);
        }
        return wrapped.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int inner = position - headers.size();
        if (position < headers.size() || inner >= wrapped.getItemCount()) {
            // For a footer, inner minus the item count is its index in footers: position 7 gives
            // inner 6 and footer 1.
            View view = position < headers.size() ? headers.get(position) : footers.get(inner - wrapped.getItemCount());
            FrameLayout frame = (FrameLayout) holder.itemView;
            // A recycled frame may show another header or footer, so the view is moved only when
            // it isn't already the frame's child. It is first detached from any earlier parent,
            // since addView throws for a view that still has one.
            if (frame.getChildCount() == 0 || frame.getChildAt(0) != view) {
                frame.removeAllViews();
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                frame.addView(view);
            }
            return;
        }
        // Wrapped rows get their own inner position, so the wrapped adapter never sees the header
        // offset.
        wrapped.onBindViewHolder(holder, inner);
    }
}
