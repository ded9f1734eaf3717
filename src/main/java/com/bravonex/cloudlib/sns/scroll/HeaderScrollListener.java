/*
 * Moves a header view up as a RecyclerView or AbsListView scrolls forward and back down as it
 * scrolls back, keeping its translation between minus its height and zero. A RecyclerView supplies
 * the scroll step, and for a ListView computeScrollDelta estimates it from cached item heights.
 * Each change is stored in lastOffset and pushed to the registered OffsetListeners; both are
 * static and shared by all instances. Scroll callbacks are then forwarded to an optional wrapped
 * listener.
 */
package com.bravonex.cloudlib.sns.scroll;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.AbsListView;

import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.util.Util;

import java.util.ArrayList;
import java.util.List;

class HeaderScrollListener extends RecyclerView.OnScrollListener implements AbsListView.OnScrollListener, ViewPropertyAnimatorListener {

    /**
     * Shared by all instances; entries stay unique because addListener checks contains first.
     */
    private static final List<OffsetListener> listeners = new ArrayList<>();

    private static int lastOffset = 0;

    public static void addListener(OffsetListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            // A new listener gets the last nonzero offset straight away, so it lines up with a
            // header that has already moved; at zero nothing is sent.
            if (lastOffset != 0) {
                listener.onOffsetChanged(lastOffset);
            }
        }
    }

    public static void removeListener(OffsetListener listener) {
        listeners.remove(listener);
    }

    private Object headerTag;
    private View header;

    /**
     * Running estimates for computeScrollDelta: totalScroll sums the heights above the first
     * visible item, and lastTotalScroll holds the previous absolute scroll.
     */
    private int totalScroll;
    private int lastTotalScroll;
    private int lastFirstPosition;
    private int itemHeight;
    private int headerHeight;

    private SparseIntArray itemHeights;

    private AbsListView.OnScrollListener absListListener;
    private RecyclerView.OnScrollListener recyclerListener;

    private int stickyState;

    @Override
    public void onAnimationEnd(View view) {
        if (ViewCompat.getTranslationY(view) == 0) {
            stickyState = 0;
        }
    }

    @Override
    public void onAnimationStart(View view) {

    }

    @Override
    public void onAnimationCancel(View view) {

    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Only the header whose tag equals headerTag is moved, and ScrollHeaderHelper.setTag sets
        // that tag; a mismatch also skips forwarding to recyclerListener.
        if (headerTag == null || !headerTag.equals(this.header.getTag())) {
            return;
        }

        // The height is read lazily, because a header not yet laid out reports 0, and it is
        // retried on each scroll until nonzero.
        if (headerHeight == -1 || headerHeight == 0) {
            headerHeight = header.getHeight();
        }

        // Positive dy lowers the offset by dy, floored at -headerHeight. Example with headerHeight
        // 200: offset -150 and dy 80 give -230, clamped to -200.
        if (dy > 0) {
            int offset = (int) ViewCompat.getTranslationY(this.header);
            if (offset > -headerHeight) {
                offset -= dy;
                if (offset < -headerHeight) {
                    offset = -headerHeight;
                }
                // Only a real change of translation is stored and dispatched, so further scrolling
                // at a clamp sends nothing.
                if (applyTranslation(this.header, offset)) {
                    lastOffset = offset;
                    dispatchOffset(offset);
                }
            }
        } else if (dy < 0) {
            // Negative dy brings the header back: offset -50 with dy -80 gives 30, clamped to 0.
            int offset = (int) ViewCompat.getTranslationY(this.header);
            if (offset < 0) {
                offset -= dy;
                if (offset > 0) {
                    offset = 0;
                }
                if (applyTranslation(this.header, offset)) {
                    lastOffset = offset;
                    dispatchOffset(offset);
                }
            }
        }
        if (recyclerListener != null) {
            recyclerListener.onScrolled(recyclerView, dx, dy);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (absListListener != null) {
            absListListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (recyclerListener != null) {
            recyclerListener.onScrollStateChanged(recyclerView, newState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (headerTag == null || !headerTag.equals(this.header.getTag())) {
            return;
        }

        if (headerHeight == -1 || headerHeight == 0) {
            headerHeight = header.getHeight();
        }

        // A ListView reports no pixel delta, so one is estimated; the same move-and-clamp steps as
        // in onScrolled follow.
        int dy = computeScrollDelta(view);
        if (dy > 0) {
            int offset = (int) ViewCompat.getTranslationY(this.header);
            if (offset > -headerHeight) {
                offset -= dy;
                if (offset < -headerHeight) {
                    offset = -headerHeight;
                }
                if (applyTranslation(this.header, offset)) {
                    lastOffset = offset;
                    dispatchOffset(offset);
                }
            }
        } else if (dy < 0) {
            int offset = (int) ViewCompat.getTranslationY(this.header);
            if (offset < 0) {
                offset -= dy;
                if (offset > 0) {
                    offset = 0;
                }
                if (applyTranslation(this.header, offset)) {
                    lastOffset = offset;
                    dispatchOffset(offset);
                }
            }
        }
        if (absListListener != null) {
            absListListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    private static void dispatchOffset(int offset) {
        // Iterates a snapshot, so a listener may remove itself during the callback, as TipPopup
        // does when it dismisses.
        for (OffsetListener listener : Util.getSnapshot(listeners)) {
            listener.onOffsetChanged(offset);
        }
    }

    private static boolean applyTranslation(View header, int offset) {
        if (header == null) {
            return false;
        }

        // Returns whether the translation changed; the old value is truncated to int and compared
        // with the new float.
        int oldOffset = (int) ViewCompat.getTranslationY(header);
        ViewCompat.setTranslationY(header, (float) offset);
        return oldOffset != ViewCompat.getTranslationY(header);
    }

    /**
     * Estimates the vertical scroll change of the list since the last call from cached item heights.
     */
    private int computeScrollDelta(AbsListView view) {
        if (view.getChildCount() > 0) {
            int top = 0;
            int scrollDelta = 0;
            int firstVisiblePosition = view.getFirstVisiblePosition();

            // Caches the height of each visible row keyed by adapter position, replacing entries
            // whose height has changed.
            for (int i = view.getFirstVisiblePosition(), j = 0; i <= view.getLastVisiblePosition();
                 i++, j++) {
                if (itemHeights.indexOfKey(i) < 0 ||
                        view.getChildAt(j).getHeight() != itemHeights.get(i)) {
                    itemHeights.put(i, view.getChildAt(j).getHeight());
                }
            }
            View child = view.getChildAt(top);
            if (child != null) {
                // Moving forward adds the old first item's height (itemHeight) plus each skipped
                // position, using the current first child's height for uncached ones. Example:
                // going from 2 to 5 adds the height of 2 plus the heights of 4 and 3.
                if (lastFirstPosition < firstVisiblePosition) {
                    if (firstVisiblePosition - lastFirstPosition != 1) {
                        for (int k = firstVisiblePosition - 1; k
                                > lastFirstPosition; k--) {
                            if (itemHeights.indexOfKey(k) >= 0) {
                                scrollDelta += itemHeights.get(k);
                            } else {
                                scrollDelta += child.getHeight();
                            }
                        }
                    }
                    totalScroll += itemHeight + scrollDelta;
                    itemHeight = child.getHeight();
                } else if (firstVisiblePosition < lastFirstPosition) {
                    if (lastFirstPosition - firstVisiblePosition != 1) {
                        for (int k = lastFirstPosition - 1; k
                                > firstVisiblePosition; k--) {
                            if (itemHeights.indexOfKey(k) >= 0) {
                                scrollDelta += itemHeights.get(k);
                            } else {
                                scrollDelta += child.getHeight();
                            }
                        }
                    }
                    // Moving back subtracts the new first item and each skipped one: going from 5
                    // to 2 subtracts the heights of 2, 4 and 3.
                    totalScroll -= (child.getHeight() + scrollDelta);
                    itemHeight = child.getHeight();
                } else if (firstVisiblePosition == 0) {
                    itemHeight = child.getHeight();
                }
                if (itemHeight < 0) {
                    itemHeight = 0;
                }
                lastFirstPosition = firstVisiblePosition;
                // scrollDelta is reused as the absolute scroll: the offset of the first item plus
                // how far it sits above the list top. Example: totalScroll 300 and child top -40
                // give 340; if the previous value was 310, dy is 30.
                scrollDelta = totalScroll - child.getTop();
                int dy = scrollDelta - lastTotalScroll;
                lastTotalScroll = scrollDelta;
                return dy;
            }
        }
        return 0;
    }
}
