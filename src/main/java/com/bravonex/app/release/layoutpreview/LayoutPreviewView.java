/*
 * A custom view that paints bitmaps, each placed by its own matrix. onDraw walks previews in key
 * order, skipping null entries, after the default View drawing.
 */
package com.bravonex.app.release.layoutpreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

public class LayoutPreviewView extends View{

    private SparseArray<PreviewItem> previews;

    class PreviewItem {
        Bitmap bitmap;
        Matrix matrix;
    }

    public LayoutPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.previews = new SparseArray<>();
    }

    public LayoutPreviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.previews = new SparseArray<>();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A default Paint is created on every draw and used for all bitmaps.
        Paint p = new Paint();

        for(int i = 0; i < previews.size(); i++) {
            PreviewItem item = previews.valueAt(i);

            if(item == null) {
                continue;
            }

            // The matrix maps each bitmap into view coordinates.
            canvas.drawBitmap(item.bitmap, item.matrix, p);
        }
    }
}
