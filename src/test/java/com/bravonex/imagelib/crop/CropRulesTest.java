/*
 * Checks CropOverlay under a half-scale image-to-screen matrix: a corner drag grows the box in
 * image units, and a move far past the image is clamped at its edge with the box size kept.
 */
package com.bravonex.imagelib.crop;

import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rectangle crop box that the crop screen drives. */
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

        // Screen (100,100) is image (200,200), inside the box, so the whole box moves: its 220 px
        // size stays and the right and bottom stop at 400, which leaves 180 on the left and top.
        box.dragHandle(box.hitTest(100, 100), 500, 500); // moving far is held at the image's edge
        assertEquals(new Rect(180, 180, 400, 400), box.toRect());
        // cropRect holds the box in screen units, half of (180,180,400,400).
        assertEquals(new Rect(90, 90, 200, 200), box.cropRect);
    }
}
