/*
 * Layers several textured quads over a base pass. The constructor takes the list built by
 * createFilters and reads its members back by position: index 0 is the base filter, indexes 1 to
 * itemCount are the drawing filters, and index itemCount + 1 is the face-points filter when debug
 * is on. Callers set a texture, a drawable and an alpha for each item by offset. onDraw then draws
 * the background pass and every item in offset order into the framebuffer that is bound.
 */
package jp.co.cyberagent.android.gpuimage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.gles.Drawable2d;

/**
 * Composes one plain pass-through filter, one drawing filter per item and, in debug mode, a
 * face-points filter; the sub-filters live in fields of each instance, so no two instances share
 * them.
 */
public class GPUImageTextureBlendFilter extends GPUImageFilterGroup {

    private static final String TAG = GPUImageTextureBlendFilter.class.getSimpleName();
    private GPUImageFilter sBaseFilter;
    private GPUImageTextureDrawingFilter[] sDrawingFilters;
    private GPUImageFacePointsFilter sFacePointsFilter;
    private int mTargetFrameBuffer = -1; // the library's filters have no target framebuffer: the group binds it for all

    public GPUImageTextureBlendFilter(int itemCount) {
        this(itemCount, false);
    }

    public GPUImageTextureBlendFilter(int itemCount, boolean enableDebug) {
        super(createFilters(itemCount, enableDebug));
        List<GPUImageFilter> filters = getFilters();
        sBaseFilter = filters.get(0);
        sDrawingFilters = new GPUImageTextureDrawingFilter[itemCount];
        for (int index = 0; index < itemCount; index ++) {
            // The casts depend on the order in which createFilters adds filters, so inserting a
            // filter there shifts every index here.
            sDrawingFilters[index] = (GPUImageTextureDrawingFilter) filters.get(index + 1);
        }
        if (enableDebug) {
            sFacePointsFilter = (GPUImageFacePointsFilter) filters.get(itemCount + 1);
        }
    }

    /**
     * Each call builds a fresh set of filters for one instance; the face-points filter is added
     * only in debug mode.
     */
    private static List<GPUImageFilter> createFilters(int itemCount, boolean enableDebug) {

        List<GPUImageFilter> filterList = new ArrayList<>();
        filterList.add(new GPUImageFilter());
        for (int index = 0; index < itemCount; index ++) {
            filterList.add(new GPUImageTextureDrawingFilter());
        }

        if (enableDebug) {
            filterList.add(new GPUImageFacePointsFilter());
        }

        return filterList;
    }

    @Override
    public void onInit() {
        super.onInit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        // Does not call super, so the group's own size handling is skipped and only each
        // sub-filter receives the new width and height.
        final int size = getFilters().size();
        for (int i = 0; i < size; i++) {
            getFilters().get(i).onOutputSizeChanged(width, height);
        }
    }

    public void setTextureId(int offset, int textureId) {
        // Offsets outside 0 to itemCount - 1 are ignored without error.
        if (offset < 0 || offset >= sDrawingFilters.length)     return;
        sDrawingFilters[offset].setTextureId(textureId);
    }

    public void setTextureIds(int[] textureIds) {
        if (textureIds == null)     return;
        // Entries past the item count fall to setTextureId's bounds check, and a shorter array
        // leaves the remaining items' textures unchanged.
        for (int i = 0; i < textureIds.length; i++) {
            setTextureId(i, textureIds[i]);
        }
    }

    public Drawable2d[] getDrawables() {
        if (sDrawingFilters == null)    return null;
        // The array is new, but its elements are the drawing filters' own drawables, so changing
        // one changes what that item draws.
        Drawable2d[] result = new Drawable2d[sDrawingFilters.length];
        for (int i = 0; i < sDrawingFilters.length; i++) {
            result[i] = sDrawingFilters[i].getDrawable();
        }
        return result;
    }

    public void setDrawable(int offset, Drawable2d drawable2d) {
        if (offset < 0 || offset >= sDrawingFilters.length)     return;
        // A null drawable is skipped, so the item keeps its previous geometry.
        if (drawable2d == null)     return;
        sDrawingFilters[offset].setDrawable(drawable2d);
    }

    public void setDrawables(Drawable2d[] drawables) {
        if (drawables == null)  return;
        for (int i = 0; i < drawables.length; i++) {
            setDrawable(i, drawables[i]);
        }
    }

    public void setAlpha(int offset, float alpha) {
        if (sDrawingFilters == null)   return;
        if (sDrawingFilters.length <= offset)   return;
        sDrawingFilters[offset].setAlpha(alpha);
    }

    public void setAlpha(float[] alpha) {
        if (sDrawingFilters == null)    return;
        if (alpha == null)  return;
        // Unlike setTextureIds, the whole call is ignored unless there is exactly one alpha per
        // item.
        if (sDrawingFilters.length != alpha.length)     return;
        for (int i = 0; i < sDrawingFilters.length; i++) {
            setAlpha(i, alpha[i]);
        }
    }

    public void setFacePoints(float[] facePoints) {

        // The face-points filter exists only when the instance was built with debug on; without
        // it, this method and enableDebug do nothing.
        if (sFacePointsFilter != null) {
            sFacePointsFilter.setFacePoints(facePoints);
        }
    }

    public void enableDebug(boolean enable) {

        if (sFacePointsFilter != null)  sFacePointsFilter.setEnabled(enable);
    }

    public void setTargetFrameBuffer(int framebuffer) {
        mTargetFrameBuffer = framebuffer;
    }

    @Override
    public void onDraw(final int textureId, final FloatBuffer cubeBuffer,
            final FloatBuffer textureBuffer) {
        // -1 means no target was set, so drawing goes to whichever framebuffer is already bound.
        if (mTargetFrameBuffer != -1) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mTargetFrameBuffer);
        }
        // Only one background pass runs, because in debug mode the face-points filter replaces the
        // base filter rather than drawing under it.
        if (sFacePointsFilter != null) {
            sFacePointsFilter.onDraw(textureId, cubeBuffer, textureBuffer);
        } else {
            sBaseFilter.onDraw(textureId, cubeBuffer, textureBuffer);
        }

        // Items draw after the background and in offset order, so a higher offset lands on top.
        // Each item uses its own texture and geometry, not the arguments passed here.
        if (sDrawingFilters != null) {
            for (GPUImageTextureDrawingFilter filter: sDrawingFilters) {
                filter.onDraw(textureId, cubeBuffer, textureBuffer);
            }
        }
    }
}
