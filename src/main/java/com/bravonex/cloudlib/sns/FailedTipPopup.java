/*
 * Shows a load-failed message in a window added directly through the WindowManager over the
 * current activity. The constructor builds the view and the window parameters once, show()
 * attaches the window on first use and sets the message and retry handler, and dismiss() removes
 * the window. The attached flag keeps show() from adding the view twice and lets dismiss() act
 * only after an add has gone through.
 */
package com.bravonex.cloudlib.sns;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravonex.baselib.common.ViewUtils;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.cloudlib.R;

/**
 * 加载失败提示浮层.
 */
public class FailedTipPopup implements View.OnClickListener {

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private View rootView;
    private View failedView;
    private boolean attached;
    private Context context;

    private int mode;
    private RetryCallback retryCallback;

    public FailedTipPopup(Context context, final View touchTarget, int mode) {
        // The cast requires an Activity context; a null or finishing one returns early and leaves
        // every field null, so show() and dismiss() then do nothing.
        if (context == null || ((Activity) context).isFinishing()) {
            return;
        }
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.photo_weiv_tpmorp_deliaf_daol_nommoc, null);
        // Each touch on the overlay is forwarded to touchTarget and its result returned, so the
        // content below keeps receiving gestures.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return touchTarget.dispatchTouchEvent(event);
            }
        });
        failedView = rootView.findViewById(R.id.failed_view);
        this.mode = mode;
        layoutParams = new WindowManager.LayoutParams();
        // Full width, a fixed height from a dimension resource, centred on screen; not focusable,
        // so key input stays with the activity.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = context.getResources().getDimensionPixelSize(R.dimen.photo_052pd_bilduolc);
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    }

    public void show(String failInfo, RetryCallback retryCallback) {
        if (rootView == null) {
            return;
        }
        try {
            if (!attached && windowManager != null) {
                // Marked attached before addView; a BadTokenException clears it again, so
                // dismiss() removes nothing.
                attached = true;
                windowManager.addView(rootView, layoutParams);
            }
        } catch (WindowManager.BadTokenException ex) {
            attached = false;
        }
        // The text is set on every call, so calling show() again while attached only updates the
        // message.
        TextView textView = (TextView) ViewUtils.findView(rootView, R.id.load_failed_prompt);
        textView.setText(failInfo);

        ImageView refresh = (ImageView) ViewUtils.findView(rootView, R.id.img_net_refresh);

        this.retryCallback = retryCallback;
        // The listener reads the field rather than the argument, so the callback from the latest
        // show() is the one run; a null callback makes the click do nothing.
        this.failedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FailedTipPopup.this.retryCallback != null) {
                    FailedTipPopup.this.retryCallback.onRetry();
                }
            }
        });
    }

    public void dismiss() {
        // attached is cleared before removal, so even if removeViewImmediate throws, the popup
        // counts as detached and a later show() adds it again.
        if (attached) {
            attached = false;
            try {
                if (windowManager != null && rootView != null) {
                    windowManager.removeViewImmediate(rootView);
                }
            } catch (WindowManager.BadTokenException ex) {
            }
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.failed_view) {
            NetworkUtils.showNoNetworkDialogWithClick(context, null);

        }
    }

    public interface RetryCallback {
        void onRetry();
    }
}
