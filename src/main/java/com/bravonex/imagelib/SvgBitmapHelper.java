package com.bravonex.imagelib;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.caverock.androidsvg.RenderOptions;
import com.caverock.androidsvg.SVG;

/** Draws the path icons of the text path list: an SVG in one colour on a square bitmap. */
public class SvgBitmapHelper {
    private static final SvgBitmapHelper INSTANCE = new SvgBitmapHelper();

    public static SvgBitmapHelper getInstance() {
        return INSTANCE;
    }

    /** The svg drawn in color (stroke and fill kept as the file gives them) on a sizeDp square. */
    public Bitmap renderBitmap(SVG svg, Integer color, float sizeDp) {
        int size = Math.max(1, (int) (sizeDp * Resources.getSystem().getDisplayMetrics().density));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        if (svg == null) {
            return bitmap;
        }
        RenderOptions options = RenderOptions.create().viewPort(0, 0, size, size);
        if (color != null) {
            options.css(String.format("path { stroke: #%06X }", color & 0xFFFFFF));
        }
        svg.renderToCanvas(new Canvas(bitmap), options);
        return bitmap;
    }

    public static String getReportKey(String key) {
        return TextPathManager.getReportKey(key);
    }
}
