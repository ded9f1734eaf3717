/*
 * Builds the bitmap for one collage cell from its ImageParams, sized to the cell or to the
 * template's extent, and then runs the item's filters over it. When a template is set,
 * renderScaled loads the image, through a display-name cache while the editor is restoring,
 * optionally rotated by the item's angle in grid mode 2, and finishes with applyFilters, which may
 * replace the shared bitmap field with the filtered result. loadBitmap is a separate path that
 * takes a video frame instead, and recycle releases whatever bitmap the field holds.
 */
package com.bravonex.app.release;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;

import com.bravonex.app.common.EditorConfig;
import com.bravonex.app.filter.FilterHelper;
import com.bravonex.app.videogrid.VideoGridUtils;
import com.bravonex.imagelib.ImageLibPaths;
import com.bravonex.imagelib.filter.FilterProvider;
import com.bravonex.imagelib.storage.BitmapSaver;

import java.io.IOException;
import java.util.Calendar;

/**
 * 渲染单个拼图项的图片，并应用其滤镜
 */

public class CollageItemRenderer {

    /**
     * Current output of this renderer; rendering, loadBitmap, applyFilters and recycle all read or
     * replace it.
     */
    public Bitmap bitmap;
    public int index;
    public BitmapSize sizeInfo;// 大小信息
    public ShapePath template;
    /**
     * Cell size as passed to renderScaled, stored before any template scaling or halving.
     */
    public int requestedWidth;
    public int requestedHeight;

    public Bitmap renderBitmap(Context context, ImageParams imgData, int width, int height, int index, boolean shouldRotate) {
        // Same as renderScaled with scale 1, which never triggers the halving used for large
        // scales.
        return renderScaled(context, imgData, width, height, index, shouldRotate,1);
    }

    public Bitmap renderScaled(Context context, ImageParams imgData, int width, int height, int index, boolean shouldRotate,int scale) {
        // Without a template nothing is loaded and the previous bitmap field, possibly null, is
        // returned.
        if (template != null) {
            requestedWidth = width;
            requestedHeight = height;
            boolean isRestoring = EditorConfig.isRestoring();
            if (isRestoring) { // 缓存相关的逻辑
                String key = imgData.getDisplayName();
                // Cached bitmaps are keyed by display name, so a cache hit skips all of the size
                // logic below.
                bitmap = (BitmapCache.getInstance().get(key));
                if (bitmap == null) {
                    if (shouldRotate) {
                        // 倍数较大时尺寸减半
                        if (scale >6){
                            width = width/2;
                            height = height/2;
                        }
                    } else {
                        // Template extents are percentages of the cell: maxX 40 on a width of 1000
                        // gives round(40*1000/100) = 400.
                        width = Math.round(template.maxX * width / 100.0F);
                        height = Math.round(template.maxY * height / 100.0F);
                    }

                    // Height is passed before width, the same order as the load call below.
                    bitmap = BitmapLoader.getInstance().loadWithOptions(imgData, height, width, false, false);
                    BitmapCache.getInstance().put(key, bitmap);
                }
                // Rotation applies in grid mode 2 when the angle is not a whole turn: 90 rotates,
                // 0 or 720 does not; the rotated copy is not put back in the cache.
                if (bitmap != null && (ImageContainer.getInstance().getGridMode() == 2)&&(imgData.position%360 != 0)) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(imgData.position);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
            } else {
                // Outside restore mode there is no cache and no halving; rotated loads use the raw
                // cell size.
                if (!shouldRotate) {
                    width = Math.round(template.maxX * width / 100.0F);
                    height = Math.round(template.maxY * height / 100.0F);
                }
                bitmap = BitmapLoader.getInstance().load(imgData, height, width, false);
            }
            applyFilters(context, imgData);
        }
        return bitmap;
    }

    public Bitmap loadBitmap(ImageParams imgData) {
        try {
            // If this throws, the field keeps its previous bitmap, which is then returned.
            bitmap = VideoGridUtils.getFrameBitmap(imgData);
            if (bitmap != null) {
                sizeInfo = new BitmapSize();
                sizeInfo.width = bitmap.getWidth();
                sizeInfo.height = bitmap.getHeight();
                // The frame's real size is copied both into sizeInfo and into the item's
                // adjustment.
                imgData.adjustment.width = bitmap.getWidth();
                imgData.adjustment.height = bitmap.getHeight();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    private Uri saveBitmap(Context context, Bitmap bit) {
        // Timestamp-based PNG name; the method returns null when saving throws.
        String filename = ".CollageMaker_" + Calendar.getInstance().getTimeInMillis() + ".png";
        String filePath = ImageLibPaths.FilterAnalytics.getRootPath(context) + ImageLibPaths.FilterAnalytics.getFolderName();
        try {
            return BitmapSaver.save(context, bit, filePath, filename, Bitmap.CompressFormat.PNG);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void applyFilters(Context context, ImageParams imgData) {
        // Edit modes 9 and 10 skip filtering entirely, as does a missing or recycled bitmap.
        if (EditorConfig.editMode != 9 && EditorConfig.editMode != 10 && bitmap != null && !bitmap.isRecycled()) {
            Bitmap out = null;
            // Pending filter or color settings are applied once: copied to currentGroup and
            // cropParams, the result saved, then cleared, so the next render takes the else
            // branch.
            if (imgData.filterGroup != null || imgData.colorParams != null) {
                FilterProvider filter = FilterHelper.buildFilter(context, imgData.filterGroup, imgData.colorParams, imgData.quality, imgData.ratioX, imgData.ratioY, imgData.fitScale);

                out = FilterHelper.applyFilter(new com.bravonex.imagelib.render.FilterRenderer(context, filter), bitmap, imgData);
                imgData.currentGroup = imgData.filterGroup;
                imgData.cropParams = imgData.colorParams;
                // 保存应用滤镜后的图片并记下路径
                Uri file = saveBitmap(context, out);
                if (file != null) {
                    imgData.setCustomName(file.getPath());
                }

                imgData.filterGroup = null;
                imgData.colorParams = null;
            } else {
                // With nothing pending, mode 8 uses a single filter and other modes the current
                // filter.
                if (EditorConfig.editMode == 8) {
                    out = FilterHelper.applyFilter(FilterHelper.createSingleFilter(context), this.bitmap, imgData);
                } else {
                    out = FilterHelper.applyFilter(FilterHelper.createCurrentFilter(context), this.bitmap, imgData);
                }
            }

            // The field is replaced only by a distinct, live bitmap; the old one is not recycled
            // here.
            if (out != null && !out.isRecycled() && out != this.bitmap) {

                this.bitmap = out;
            }

        }
    }

    public void recycle() {
        // Nulling after recycle makes repeated calls no-ops.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Width and height of the frame read by loadBitmap.
     */
    public static class BitmapSize {

        public int width;
        public int height;
    }
}
