/*
 * Lets a listener stop the refresh layout from taking over touch gestures: each intercept check
 * first asks OnDragRefreshListener, and a true answer leaves the event to the children.
 */
package com.bravonex.baselib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * 可由监听器临时阻止拦截触摸事件的 SwipeRefreshLayout
 */

public class FixedSwipeRefreshLayout extends SwipeRefreshLayout {

    private OnDragRefreshListener dragRefreshListener;

    public FixedSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With no listener, or a false answer, normal SwipeRefreshLayout interception applies; the
        // listener is asked again for every event.
        if (dragRefreshListener != null && dragRefreshListener.shouldBlockIntercept()) {
            return false;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    public void setOnDragRefreshListener(OnDragRefreshListener dragRefreshListener) {
        this.dragRefreshListener = dragRefreshListener;
    }

    public interface OnDragRefreshListener {
        boolean shouldBlockIntercept();
    }
}
