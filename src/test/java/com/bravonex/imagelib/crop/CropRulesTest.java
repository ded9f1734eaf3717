package com.bravonex.imagelib.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import org.robolectric.RuntimeEnvironment;
import com.bravonex.imagelib.freecrop.PathCropTool;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rectangle crop box and the lasso tool that the crop screens drive. */
@RunWith(RobolectricTestRunner.class)
public class CropRulesTest {

    @Test
    public void cropBoxGrowsFromACornerInImageUnitsAndStaysInsideTheImage() {
        View view = new View(RuntimeEnvironment.getApplication());
        Matrix half = new Matrix();
        half.setScale(0.5f, 0.5f);
        RectF source = new RectF(100, 100, 300, 300);
        CropOverlay box = new CropOverlay(view);
        box.initialize(half, new Rect(0, 0, 400, 400), source, false, false);

        int edge = box.hitTest(50, 50);
        assertEquals(0x0B, edge);
        box.dragHandle(edge, -10, -10); // 10 screen px outward = 20 image px
        assertEquals(new Rect(80, 80, 300, 300), box.toRect());

        box.dragHandle(box.hitTest(100, 100), 500, 500); // moving far is held at the image's edge
        assertEquals(new Rect(180, 180, 400, 400), box.toRect());
        assertEquals(new Rect(90, 90, 200, 200), box.cropRect);
    }

    @Test
    public void lassoClosesNearItsStartAndCutsItsBounds() {
        Bitmap photo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        PathCropTool lasso = new PathCropTool(RuntimeEnvironment.getApplication(), photo, 200, 200);

        lasso.onTouchDown(20, 20); // view 200 px shows the photo at scale 2
        lasso.onTouchMove(180, 20, 0, 0);
        lasso.onTouchMove(180, 180, 0, 0);
        lasso.onTouchMove(20, 180, 0, 0);
        lasso.onTouchMove(20, 40, 0, 0);
        assertTrue(lasso.onTouchUp(20, 40));
        assertTrue(lasso.isClosed());

        Bitmap cut = lasso.cropBitmap(false, false);
        assertNotNull(cut);
        assertEquals(80, cut.getWidth());
        assertEquals(80, cut.getHeight());
    }
}
