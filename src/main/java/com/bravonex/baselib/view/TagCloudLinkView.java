/*
 * Lays out tag views left to right, starting a new row when the next one would pass the right
 * padding. Callers clear, call addTag for each view with its keyword, then call render. render
 * makes the views children and wires their clicks; tags added without render stay hidden.
 * onMeasure and onLayout run the same wrapping walk, so the measured height matches where the
 * children are placed.
 */
package com.bravonex.baselib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A cloud of tag views laid out in rows that wrap (a missing class: written from its caller, the
 * search history). A tap on a tag tells the listener the tag's text and the cloud's type, which
 * the layout gives as the view's tag (a number).
 */
public class TagCloudLinkView extends ViewGroup {
    public interface OnTagSelectListener {
        void onTagSelected(View view, String keyword, byte type);
    }

    /**
     * tagViews and keywords are parallel lists: index i of one belongs with index i of the other,
     * and render pairs them that way.
     */
    private final List<View> tagViews = new ArrayList<>();
    private final List<String> keywords = new ArrayList<>();
    private OnTagSelectListener listener;

    public TagCloudLinkView(Context context) {
        super(context);
    }

    public TagCloudLinkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        tagViews.clear();
        keywords.clear();
        removeAllViews();
    }

    public void addTag(View view, String keyword) {
        tagViews.add(view);
        keywords.add(keyword);
    }

    public void setOnTagSelectListener(OnTagSelectListener listener) {
        this.listener = listener;
    }

    /** Shows the tags added since the last clear. */
    public void render() {
        // Removes the current children first. Otherwise a second render would add views that
        // already have this parent.
        removeAllViews();
        for (int i = 0; i < tagViews.size(); i++) {
            final View view = tagViews.get(i);
            final String keyword = keywords.get(i);
            view.setOnClickListener(v -> {
                if (listener != null) {
                    // The type is read when the tag is tapped, so a tag set on the cloud after
                    // render still counts.
                    listener.onTagSelected(v, keyword, getType());
                }
            });
            addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private byte getType() {
        Object tag = getTag();
        // No tag gives type 0. A tag whose text is not a whole number from -128 to 127 makes
        // parseByte throw.
        return tag == null ? 0 : Byte.parseByte(tag.toString());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            // Never wraps before a row's first child, so a child wider than the cloud gets a row
            // to itself. With width 300, no padding and children 120 wide, x runs 0, 120, 240; the
            // third child wraps because 360 > 300.
            if (x + child.getMeasuredWidth() > width - getPaddingRight() && x > getPaddingLeft()) {
                x = getPaddingLeft();
                y += rowHeight;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth();
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // Takes the full width given and the rows' total height plus padding, which resolveSize
        // limits to what the parent allows.
        setMeasuredDimension(width, resolveSize(y + rowHeight + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x + child.getMeasuredWidth() > width - getPaddingRight() && x > getPaddingLeft()) {
                x = getPaddingLeft();
                y += rowHeight;
                rowHeight = 0;
            }
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }
}
