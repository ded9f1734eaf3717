/*
 * A dialog whose layout fills the window and wraps the caller's view, with a close button and a
 * background area. Clicking either reports an action code to the listener and then cancels the
 * dialog.
 */
package com.bravonex.baselib.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.bravonex.baselib.R;
import com.bravonex.baselib.view.MaxHeightFrameLayout;

/** Description: 带虚化背景的对话框 */
public class BlurBackgroundDialog extends Dialog implements View.OnClickListener {

    private DismissListener listener;

    public void setDismissListener(DismissListener listener) {
        this.listener = listener;
    }

    public BlurBackgroundDialog(Context context) {
        super(context);
    }

    private View blurBackground = null;

    /**
     * When maxHeightLimit is true, the caller's view goes inside a frame that limits its height.
     * Window dimming and the window background are turned off, so only the layout's own background
     * shows. Inflating with the application context means the dialog's theme is not applied to the
     * layout.
     */
    public void showWithContent(View view, boolean maxHeightLimit) {
        View content = LayoutInflater.from(getContext().getApplicationContext()).inflate(R.layout.photo_kgb_golaid_neercslluf, null);
        MaxHeightFrameLayout contentWrapView = content.findViewById(R.id.inner_view);
        contentWrapView.setHeightLimited(maxHeightLimit);
        contentWrapView.addView(view);
        content.findViewById(R.id.iv_close).setOnClickListener(this);
        blurBackground = content.findViewById(R.id.blur_bgk);
        blurBackground.setOnClickListener(this);
        super.setContentView(content);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void setContentView(View view) {
        // A plain setContentView(View) is wrapped without a height limit; the other setContentView
        // overloads are not wrapped.
        showWithContent(view, false);
    }

    /**
     * Passing false removes the background's listener, so touching it neither reports nor cancels.
     * This only works on a background that already exists, and showWithContent sets the listener
     * again, so call it afterwards.
     */
    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        super.setCanceledOnTouchOutside(cancel);
        if (blurBackground != null) {
            blurBackground.setOnClickListener(cancel ? this : null);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.iv_close) {
            if(listener != null) {
                listener.onAction(DismissListener.ACTION_CLOSE);
            }
        } else if (viewId == R.id.blur_bgk) {
            if(listener != null) {
                listener.onAction(DismissListener.ACTION_TOUCH);
            }
        }
        // Cancels after every click, even for a view id that matches neither case.
        cancel();
    }

    public interface DismissListener {
        int ACTION_TOUCH = 0x01;
        int ACTION_CLOSE = 0x02;
        void onAction(int action);
    }
}
