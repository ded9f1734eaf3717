/*
 * A swipe-to-refresh layout that stops intercepting once a gesture moves sideways past the touch
 * slop, so children get horizontal swipes while vertical pulls still reach the refresh logic.
 */
package com.bravonex.baselib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class ProSwipeRefreshLayout extends FixedSwipeRefreshLayout {

    private float downX;
    private int touchSlop;
    private boolean intercepting;

    public ProSwipeRefreshLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                downX = MotionEvent.obtain(ev).getX();
                intercepting = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                // Only horizontal distance is checked. Once past the slop, intercepting stays true
                // and every later move returns false until the next ACTION_DOWN resets it.
                if(intercepting || dx > touchSlop){
                    intercepting = true;
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
