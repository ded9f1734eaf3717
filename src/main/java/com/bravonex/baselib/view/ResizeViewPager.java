/*
 * A ViewPager whose height follows the natural measured height of one registered page view, chosen
 * by setMeasurePage; paging by touch can be switched off.
 */
package com.bravonex.baselib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class ResizeViewPager extends ViewPager {

    private int measurePage;

    private int pageHeight = 0;

    /**
     * Page views keyed by page number, registered through addPageView.
     */
    private HashMap<Integer, View> pageViews = new LinkedHashMap<Integer, View>();

    private boolean scrollable = true;

    public ResizeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View view = null;
        // The lookup runs only when more views are registered than the page index; if it is
        // skipped, the last pageHeight (0 at first) is reused.
        if (pageViews.size() > measurePage && pageViews.get(measurePage) != null) {
            view = pageViews.get(measurePage);
            // An UNSPECIFIED height spec lets the page report its full natural height.
            view.measure(widthMeasureSpec , android.view.View.MeasureSpec.makeMeasureSpec(0,
                    android.view.View.MeasureSpec.UNSPECIFIED));
            pageHeight = view.getMeasuredHeight();
        }
        super.onMeasure(widthMeasureSpec,  android.view.View.MeasureSpec.makeMeasureSpec(pageHeight,
                android.view.View.MeasureSpec.EXACTLY));
    }

    public void setMeasurePage(int position) {
        measurePage = position;
        if (pageViews.size() > position) {
            // The params are cast to LinearLayout.LayoutParams, so the parent must supply that
            // type. The height written is the one from the last measure; setLayoutParams then
            // requests a new layout, which measures the newly selected page.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
            if (params == null) {
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pageHeight);
            } else {
                params.height = pageHeight;
            }

            setLayoutParams(params);
        }

    }

    public void addPageView(View view, int pageNumber) {
        pageViews.put(pageNumber, view);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While paging is off, touches are consumed here and never intercepted, so the pager
        // cannot be swiped.
        if (!scrollable) {
            return true;
        }

        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scrollable && super.onInterceptTouchEvent(ev);
    }

    public void setScrollble(boolean scrollble) {
        this.scrollable = scrollble;
    }
}
