/*
 * Chains three filters: a bokeh pass, a scaling pass and a blending pass with the original image,
 * run in the order they are added. setBokehSize derives a sampling window from the bokeh strength
 * and the override size. When the window would exceed 20 pixels, it caps the window and makes the
 * bokeh pass work at a reduced scale, which the scaling pass undoes. setOverrideDimension must run
 * before setBokehSize, because the size calculation reads the stored width and height; the
 * constructor does this first.
 */
package jp.co.cyberagent.android.gpuimage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

import android.graphics.Bitmap;
import android.util.Log;

public class GPUImageFastBokehFilter extends GPUImageFilterGroup {
    private static final String TAG = "GPUImageFastBokehFilter";
    private float mScale = 1.0f;
    private int mOverrideWidth;
    private int mOverrideHeight;

    private GPUImageBokehBlendingFilter blendingFilter;
    private GPUImageBokehFilter bokehFilter;
    private GPUImageScaling scalingFilter;

    public GPUImageFastBokehFilter(int width, int height) {
        super(null);
        this.bokehFilter = new GPUImageBokehFilter();
        this.scalingFilter = new GPUImageScaling();
        this.blendingFilter = new GPUImageBokehBlendingFilter();
        addFilter(this.bokehFilter);
        addFilter(this.scalingFilter);
        addFilter(this.blendingFilter);
        setOverrideDimension(width, height);
    }

    public void setMask(Bitmap mask) {
        this.bokehFilter.setMask(mask);
    }

    public void setBokehSize(float bokehSize) {
        this.bokehFilter.setBokehSize(bokehSize);

        // 动态改变采样大小和 /比例尺
        float bokehIndex = bokehSize;
        // The window is 10% of the shorter side times the strength; for example, 1080x1920 at 0.1
        // gives 10.8, truncated to 10.
        float realWindowSize = Math.min((float) mOverrideWidth, (float) mOverrideHeight) * 0.1f * bokehIndex * 1.0f;
        int windowSize = (int) (realWindowSize);
        if (windowSize < 3) {
            windowSize = 3;
        }

        float scale = 1.0f;
        // At 1080x1920 and strength 0.5, the raw window is 54, so reduce = 200 * 2 / 1080 ≈ 0.37
        // and the window is capped at 20.
        if (windowSize > 20) {
            float reduce = (20.0f * 10.0f) * (1.0f / bokehIndex) * (1.0f / Math.min((float) mOverrideWidth, (float) mOverrideHeight));
            scale = reduce * 1.0f;
            windowSize = 20;
        }
        if (scale > 1.0f) {
            scale = 1.0f;
        }
        // A strength of 0 keeps full scale; the window then falls back to its minimum of 3.
        float scaleToUse = (bokehSize != 0.0f) ? scale : 1.0f;
        this.mScale = scale;

        setScale(scaleToUse);
        this.bokehFilter.setWindowSize(windowSize);

        // These follow setScale and setWindowSize, so the bokeh filter can derive its iterations,
        // steps and highlight conditions from the new values.
        this.bokehFilter.setIterations();
        this.bokehFilter.setImageStep();
        this.bokehFilter.setMaskStep();

        this.bokehFilter.setHighlightConditions();
    }

    public void setOriBitmap(Bitmap oriBmp, boolean isUseOri) {
        // Only the bitmap reaches the blending filter; the flag is not passed on.
        this.blendingFilter.setBitmap(oriBmp);
    }

    public void setOverrideDimension(int width, int height) {
        mOverrideWidth = width;
        mOverrideHeight = height;
        this.bokehFilter.setOverrideDimension(width, height);
        this.blendingFilter.setOverrideDimension(width, height);
        Log.d(TAG, "setOverrideDimension: " + width + "," + height);
    }

    public void setCircleFilterParameter(float radius, float centerX, float centerY) {
        this.blendingFilter.setCircleFilterParameter(radius, centerX, centerY);
        Log.d(TAG, "setCircleFilterParameter: " + radius + "," + centerX + "," + centerY);
    }

    public void setLinearFilterParameter(float radius, float centerX, float centerY, float angle) {
        this.blendingFilter.setLinearFilterParameter(radius, centerX, centerY, angle);
        Log.d(TAG, "setLinearFilterParameter: " + radius + "," + centerX + "," + centerY + "," + angle);
    }

    private void setScale(float scale) {

        this.bokehFilter.setScale(scale);
        // The scaling pass gets the reciprocal, so the two factors multiply to 1; for example,
        // 0.37 down and about 2.7 up.
        this.scalingFilter.setScale(1.0f / scale);
        Log.d(TAG, "setScale: " + scale);
    }


}
