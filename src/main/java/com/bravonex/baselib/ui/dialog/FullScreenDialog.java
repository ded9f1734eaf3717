/*
 * A dialog whose window is made transparent and stretched to full width and height each time
 * content is set through any of the three setContentView overloads. The result is that the content
 * layout decides everything that is drawn.
 */
package com.bravonex.baselib.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/** Description: 全屏的Dialog */
public class FullScreenDialog extends Dialog {

    public FullScreenDialog(Context context) {
        super(context);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        applyWindowStyle();
    }

    @Override
    public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        applyWindowStyle();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        applyWindowStyle();
    }

    private void applyWindowStyle() {
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Sets the gravity on the window directly, for example a Gravity constant. The window style
     * applied by setContentView leaves the gravity as it is.
     */
    public void setGravityFlag(int flag) {
        Window window = getWindow();
        window.setGravity(flag);
    }
}
