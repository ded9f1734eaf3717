package com.bravonex.app.common;

import android.graphics.Canvas;
import android.view.View;

/**
 * Whether a canvas draws clipped lines itself: hardware-accelerated canvases before API 18 did
 * not, so the item outlines fall back to a path there.
 */
public class CanvasCapability {
    private static final CanvasCapability INSTANCE = new CanvasCapability();

    public static CanvasCapability getInstance() {
        return INSTANCE;
    }

    public static CanvasCapability instance() {
        return INSTANCE;
    }

    public boolean isClipSupported(Canvas canvas) {
        return !canvas.isHardwareAccelerated() || android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public boolean supports(Canvas canvas) {
        return isClipSupported(canvas);
    }

    /** Draws the view in software where the canvas cannot clip. */
    public void attach(View view) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
}
