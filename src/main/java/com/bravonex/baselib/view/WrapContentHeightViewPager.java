package com.bravonex.baselib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**This class can Dynamic scaling view height
 * @see ViewPager */
public class WrapContentHeightViewPager extends ViewPager {

	public WrapContentHeightViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	};

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The pager is measured first so its width is settled before the height is replaced.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		View child = getChildAt(0);
		if (child != null) {
			// Only the first child is measured, and with the pager's own specs, so its measured
			// height drives the pager height.
			child.measure(widthMeasureSpec, heightMeasureSpec);
		}
		int width = getMeasuredWidth();
		int height = resolveHeight(heightMeasureSpec, child);
		setMeasuredDimension(width, height);
	};

	/** ViewPager can reset the height of the current view
	 *  @param heightMeasureSpec  The height allocated by the parent
	 *  @param child ViewPager currently displays the child view
	 *  @return The new height*/
	private int resolveHeight(int heightMeasureSpec, View child) {
		// An EXACTLY spec is honoured as given. With AT_MOST the child height is capped by the
		// spec size, e.g. child 600 and limit 400 gives 400. UNSPECIFIED takes the child height as
		// is, and no child gives 0.
		int mode = MeasureSpec.getMode(heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (mode != MeasureSpec.EXACTLY) {
			int childHeight = child == null ? 0 : child.getMeasuredHeight();
			height = mode == MeasureSpec.AT_MOST ? Math.min(childHeight, height) : childHeight;
		}
		return height;
	}

}
