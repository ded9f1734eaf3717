/*
 * Changes the touch area of a view by insetting its hit rectangle within the parent and installing
 * the result as the parent's TouchDelegate.
 */
package com.bravonex.baselib.ui.touch;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;

/** 按给定边距调整点击响应区域（负值为扩大） */
public class TouchAreaHelper {

    public static void expandTouchArea(final View view, final int horizontal, final int vertical) {
        if (view == null) {
            return;
        }

        final ViewGroup parent = (ViewGroup) view.getParent();
        if (parent == null) {
            return;
        }

        // Posted so the rectangle is read after layout. For example, a hit rect of 0,0,40,40 with
        // -10 and 0 becomes -10,0,50,40. A parent keeps one delegate, so a later call replaces the
        // earlier one.
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect bounds = new Rect();
                view.getHitRect(bounds);
                bounds.inset(horizontal, vertical);
                parent.setTouchDelegate(new TouchDelegate(bounds, view));
            }
        });
    }
}
