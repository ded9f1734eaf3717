package com.bravonex.app.release;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.bravonex.baselib.hlistview.HListView;

/**
 * The crop screen's strip of video thumbnails, scrolled to move the selected range along the clip.
 * It tells the listener when a drag starts and ends, and its scroll listener that scrolling
 * stopped when the finger lifts or a mouse or touchpad scroll moves it.
 */
public class VideoThumHorizontalScrollView extends HListView {

    public interface OnHSChangeListener {
        void onDragStateChanged(boolean scrolling);
    }

    private OnHSChangeListener changeListener;
    private OnScrollListener scrollListener;
    /** How many thumbnails the strip shows at once. */
    private int thumbnailNum;

    public VideoThumHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setThumnailNum(int num) {
        thumbnailNum = num;
    }

    public void setOnHSChangeListener(OnHSChangeListener listener) {
        changeListener = listener;
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        super.setOnScrollListener(listener);
        scrollListener = listener;
    }

    /** No glide after a swipe: the strip stops where the finger lifts, where the listener is told it stopped. */
    @Override
    public void fling(int velocityX) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && changeListener != null) {
            changeListener.onDragStateChanged(true);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (changeListener != null) {
                changeListener.onDragStateChanged(false);
            }
            if (scrollListener != null) {
                scrollListener.onScrollStateChanged(this, SCROLL_STATE_IDLE);
            }
        }
        return handled;
    }

    /** A mouse or touchpad scroll has no finger to lift, so each of its steps that moves the strip is told as stopped. */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        int before = getScrollX();
        boolean handled = super.onGenericMotionEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_SCROLL && getScrollX() != before && scrollListener != null) {
            scrollListener.onScrollStateChanged(this, SCROLL_STATE_IDLE);
        }
        return handled;
    }
}
