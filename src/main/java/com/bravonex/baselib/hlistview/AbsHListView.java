package com.bravonex.baselib.hlistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Lays every item of a ListAdapter out in one horizontal row and rebuilds the row when the
 * adapter's data changes; a tap on an item is reported as an item click.
 */
public abstract class AbsHListView extends AdapterView<ListAdapter> {

    public static final int SCROLL_STATE_IDLE = 0;

    public interface OnScrollListener {
        void onScrollStateChanged(AbsHListView view, int scrollState);

        void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    private final LinearLayout row;
    private ListAdapter adapter;
    private int selectorRes;
    private OnScrollListener scrollListener;
    /** A selection asked for before the row was laid out (or while its rebuilt items wait for layout), applied at layout. */
    private int pendingSelection = -1;
    private int pendingOffset;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public AbsHListView(Context context) {
        this(context, null);
    }

    public AbsHListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) adapter.unregisterDataSetObserver(observer);
        adapter = newAdapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        rebuild();
    }

    public void setSelector(int resId) {
        selectorRes = resId;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    private void rebuild() {
        row.removeAllViews();
        if (adapter == null) return;
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            View child = adapter.getView(i, null, row);
            if (selectorRes != 0 && child.getBackground() == null) child.setBackgroundResource(selectorRes);
            child.setOnClickListener(v -> performItemClick(v, position, adapter.getItemId(position)));
            row.addView(child);
        }
    }

    public int getFirstVisiblePosition() {
        int x = getScrollX();
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i).getRight() > x) return i;
        }
        return 0;
    }

    /** The last item that shows between the paddings (every item while the row is not laid out). */
    public int getLastVisiblePosition() {
        int right = getScrollX() + getWidth() - getPaddingLeft() - getPaddingRight();
        for (int i = row.getChildCount() - 1; i >= 0; i--) {
            if (row.getChildAt(i).getLeft() < right) return i;
        }
        return row.getChildCount() - 1;
    }

    public void setSelection(int position) {
        setSelectionFromLeft(position, 0);
    }

    /** Places the item at position x pixels from the left edge, once the row is laid out. */
    public void setSelectionFromLeft(int position, int x) {
        if (position < 0 || position >= row.getChildCount()) return;
        if (row.getWidth() == 0 || row.isLayoutRequested()) {
            pendingSelection = position;
            pendingOffset = x;
            return;
        }
        scrollTo(getPaddingLeft() + row.getChildAt(position).getLeft() - x, 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingSelection >= 0) {
            int position = pendingSelection;
            pendingSelection = -1;
            setSelectionFromLeft(position, pendingOffset);
        }
    }

    /** Scrolls the row so the item at position starts at the left edge. */
    public void scrollToPosition(int position) {
        setSelection(position);
    }

    /** Scrolls as little as brings the item at position wholly into view. */
    public void smoothScrollToPosition(int position) {
        if (position < 0 || position >= row.getChildCount()) return;
        View item = row.getChildAt(position);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (item.getLeft() < getScrollX()) {
            smoothScrollTo(item.getLeft(), 0);
        } else if (item.getRight() > getScrollX() + width) {
            smoothScrollTo(item.getRight() - width, 0);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null && adapter != null) {
            int first = getFirstVisiblePosition();
            scrollListener.onScroll(this, first, getLastVisiblePosition() - first + 1, adapter.getCount());
        }
    }
}
