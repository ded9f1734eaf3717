/*
 * Shows a short tip in a window pinned to the top of the screen, hidden again three seconds after
 * each show. While attached, it registers with ScrollHeaderHelper, so header offsets move its top
 * layout along with the header. In auto-hide mode those offsets dismiss the tip once the header
 * has moved up further than the stored offset. When there is no network, the text is replaced and
 * a tap opens the no-network dialog.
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

import androidx.core.view.ViewCompat;

import com.bravonex.baselib.common.ViewUtils;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.cloudlib.R;
import com.bravonex.cloudlib.sns.scroll.OffsetListener;
import com.bravonex.cloudlib.sns.scroll.ScrollHeaderHelper;

/**
 * 显示跨页面显示.
 */
public class TipPopup implements View.OnClickListener, OffsetListener {

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private View rootView;
    private boolean attached;
    private View topLayout;
    private int offset;
    private int height;
    private Context context;
    private boolean autoHide = true;

    public TipPopup(Context context, final View touchTarget, boolean autoHide, final int height) {
        // autoHide is stored before the early return; it decides both the window height and
        // whether onOffsetChanged may dismiss.
        this.autoHide = autoHide;
        // The cast requires an Activity; a null or finishing one leaves rootView null, making
        // show() a no-op.
        if (context == null || ((Activity) context).isFinishing()) {
            return;
        }
        this.context = context;

        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.photo_weiv_rorre_sns_bilduolc, null);
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return touchTarget.dispatchTouchEvent(event);
            }
        });

        this.topLayout = rootView.findViewById(R.id.failedTopLayout);
        // In auto-hide mode the height argument is ignored and height is one dimension plus
        // offset; otherwise offset stays 0 and the caller's height is used.
        if (this.autoHide) {
            this.offset = context.getResources().getDimensionPixelOffset(R.dimen.photo_thgieh_eltit_niam);
            this.height = context.getResources().getDimensionPixelOffset(R.dimen.photo_53pd_bilduolc) + this.offset;
        } else {
            this.height = height;
        }
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = this.height;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.gravity = Gravity.TOP;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    }

    public void show(String tip) {
        showWithOffset(tip, 0);
    }

    /**
     * The offset parameter shadows the field: it is only the starting translation of topLayout,
     * and the field keeps its constructor value.
     */
    public void showWithOffset(String tip, int offset) {
        if (rootView == null) {
            return;
        }
        if (topLayout != null) {
            ViewCompat.setTranslationY(topLayout, (float) offset);
        }
        // Dropping any pending hide before reposting restarts the three-second timer, so a
        // repeated show stays visible for the full time.
        rootView.removeCallbacks(hideTask);
        try {
            if (!attached && windowManager != null) {
                // Set before addView; if addView throws BadTokenException the flag is cleared and
                // the listener unregistered, so a later show() can add the view again.
                attached = true;
                ScrollHeaderHelper.addListener(this);
                windowManager.addView(rootView, layoutParams);
            }
        } catch (WindowManager.BadTokenException ex) {
            attached = false;
            ScrollHeaderHelper.removeListener(this);
        }
        TextView textView = (TextView) ViewUtils.findView(rootView, R.id.tip);
        textView.setText(tip);

        ImageView refresh = (ImageView) ViewUtils.findView(rootView, R.id.refresh);

        // When offline, the network message overwrites the tip, the refresh icon is shown, and
        // taps on topLayout go to onClick.
        if (!NetworkUtils.isNetworkConnected(context)) {
            refresh.setVisibility(View.VISIBLE);
            topLayout.setOnClickListener(this);
            textView.setText(context.getString(R.string.photo_elbaliavanu_krowten_esab));
        }

        rootView.postDelayed(hideTask, 3000L);
    }

    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public void dismiss() {
        // attached clears only after removeViewImmediate returns, while the listener is removed
        // either way, so offsets stop reaching a popup being dismissed.
        if (attached) {
            try {
                if (windowManager != null) {
                    if (rootView != null) {
                        windowManager.removeViewImmediate(rootView);
                        attached = false;
                    }
                }
            } catch (Exception ex) {
            }
            ScrollHeaderHelper.removeListener(this);
        }
    }

    @Override
    public void onOffsetChanged(int offset) {
        if (topLayout == null) {
            return;
        }
        // Example: with a stored offset of 120, a header offset of -150 sums to -30, so the tip is
        // dismissed; at -100 it is moved instead. Dismissing here unregisters this listener in the
        // middle of dispatch.
        if (autoHide && this.offset + offset < 0) {
            dismiss();
        } else {
            ViewCompat.setTranslationY(topLayout, (float) offset);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.failedTopLayout) {
            NetworkUtils.showNoNetworkDialogWithClick(context, null);
        }
    }

}
