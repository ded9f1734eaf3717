package com.bravonex.app.release;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bravonex.app.R;
import com.bravonex.baselib.config.CrashReporter;

/**
 * Base of the editor's canvas loaders (grid, free, custom grid, video). The editor calls load(),
 * waits for LoaderHandler code 3, then attachToLayout() puts the loaded canvas into its layout.
 * uiHandler is the base class's messageHandler, so codes 700 to 703 sent to it show their dialog.
 */
public abstract class BaseGridLoader extends LayoutEditorBase {
    protected boolean freeMode;
    protected boolean released;
    protected Handler uiHandler;
    protected ViewGroup contentLayout;
    /** The layout the canvas is attached to; its size is the collage size. */
    public ViewGroup gridContainer;
    /** 0 for a layout without spacing, else the spacing mode of the current layout. */
    public int layoutMode;
    protected int[] layoutTemplate;
    protected int screenWidth;
    protected int screenHeight;
    protected int bgWidth;
    protected int bgHeight;
    protected RelativeLayout mergerLayout;
    protected LinearLayout backgroundChanger;

    private View.OnTouchListener touchListener;
    private View.OnClickListener clickListener;

    public BaseGridLoader(Activity activity) {
        super(activity);
        uiHandler = messageHandler;
        selectedIndex = -1; // no cell is selected until one is tapped
    }

    /** Loads the bitmaps, then sends LoaderHandler code 3 (or an error). */
    public abstract void load();

    /** Keeps the canvas state in ImageContainer before the loader is replaced. */
    public abstract void saveState();

    /** Puts the loaded canvas into layout. */
    public abstract void attachToLayout(RelativeLayout layout, View.OnTouchListener touch, View.OnClickListener click);

    public abstract void onStateChanged(int state, boolean processedAsync);

    public abstract void onStep(int step);

    public abstract void onProgress(int step, int progress);

    public abstract void onRange(int min, int max);

    public abstract void release();

    @Override
    public void bindLayout(RelativeLayout layout, View.OnTouchListener touch, View.OnClickListener click) {
        rootLayout = layout;
        gridContainer = layout;
        touchListener = touch;
        clickListener = click;
        attachToLayout(layout, touch, click);
    }

    @Override
    public void setItemSelected(int index, boolean selected) {
        if (rootLayout == null) {
            return;
        }
        View view = rootLayout.findViewById(index + 1);
        if (view instanceof MaskedImageView) {
            ((MaskedImageView) view).selected = selected;
            view.invalidate();
        }
        selectedIndex = selected ? index : -1;
    }

    @Override
    public void setCanvasSize(int width, int height) {
        canvasWidth = width;
        canvasHeight = height;
        if (gridContainer != null) {
            ViewGroup.LayoutParams params = gridContainer.getLayoutParams();
            params.width = width;
            params.height = height;
            gridContainer.setLayoutParams(params);
        }
    }

    /** Lays the canvas out again; the selected cell stays selected, its handles on the rebuilt cell. */
    @Override
    public void switchMode(int state) {
        onRefresh();
        if (selectedIndex >= 0 && activity instanceof EditorActivity) {
            setItemSelected(selectedIndex, true);
            ((EditorActivity) activity).photoView.drawResizePoint(rootLayout.findViewById(selectedIndex + 1), rootLayout, true);
        }
    }

    @Override
    public void setOffsets(int xOffset, int yOffset) {
        if (gridContainer != null) {
            gridContainer.setTranslationX(xOffset);
            gridContainer.setTranslationY(yOffset);
        }
    }

    /** Lays the canvas out again in the layout it was bound to. */
    @Override
    public void onRefresh() {
        if (rootLayout != null && !released) {
            attachToLayout(rootLayout, touchListener, clickListener);
        }
    }

    @Override
    public void onFinishEdit() {
        saveState();
    }

    @Override
    public void onLayoutChanged() {
        onRefresh();
    }

    /** Hides the progress and reports the error code. */
    protected void reportError(int code) {
        sendError(code);
    }

    /** The same, with what failed (a file) for the crash log. */
    protected void reportError(int code, String detail) {
        CrashReporter.logMessage("error " + code + ": " + detail);
        reportError(code);
    }

    /** Drops (true) or restores the background. */
    protected void onBackPressed(boolean noBackground) {
        setNoBackground(noBackground);
    }

    /** The vertical padding around the logo row. */
    protected int getLogoPadding() {
        View logo = activity.findViewById(R.id.logo_layout);
        return logo == null ? 0 : logo.getPaddingTop() + logo.getPaddingBottom();
    }
}
