/*
 * Writes blank PNGs of a chosen size to the app cache, then decodes one 800x400 photo two ways: as
 * a cell image that must still cover 150x90 yet come back smaller than the source, and as an item
 * fitted to a 100 side.
 */
package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Decoding the picked photos: sampled to cover a cell, or fitted inside a side for items. */
@RunWith(RobolectricTestRunner.class)
public class BitmapLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private String photo(int w, int h) throws Exception {
        // The name carries the size, so each size gets its own file and a repeated size overwrites
        // it.
        File file = new File(context.getCacheDir(), "p" + w + "x" + h + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    @Test
    public void cellLoadCoversTheCellAndItemLoadFitsTheSide() throws Exception {
        ImageParams params = new ImageParams(photo(800, 400));
        Bitmap cell = BitmapLoader.getInstance().load(params, 90, 150, false);
        assertTrue(cell.getWidth() >= 150 && cell.getHeight() >= 90);
        // Being under 800 wide shows the cell load sampled the photo down instead of decoding it
        // whole.
        assertTrue(cell.getWidth() < 800);

        Bitmap item = BitmapLoader.getInstance().loadPhoto(params.name, 100f);
        // 800x400 with its longer side fitted to 100 keeps the 2:1 ratio, giving 100x50.
        assertEquals(100, item.getWidth());
        assertEquals(50, item.getHeight());

    }
}
