/*
 * RecyclerView that lets one TouchListener see every touch event it receives before the normal
 * handling.
 */
package com.bravonex.app.release.imageselector;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class ImageSelectorRecycleView extends RecyclerView {

    private TouchListener touchListener;

    public interface TouchListener {
        public void onTouch(MotionEvent event);
    }

    public ImageSelectorRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageSelectorRecycleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (touchListener != null) {
            touchListener.onTouch(e);
        }

        // The listener only observes, because the return value still comes from RecyclerView, so
        // scrolling and item touches behave as usual. The legacy fragment clears it in
        // onDestroyView.
        return super.onTouchEvent(e);
    }

    public void setTouchListener(TouchListener listener) {
        touchListener = listener;
    }
}
