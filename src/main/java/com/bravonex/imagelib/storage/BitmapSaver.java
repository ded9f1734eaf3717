package com.bravonex.imagelib.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a bitmap into a folder, creating the folder first.
 */
public class BitmapSaver {

    /** Saves bitmap as dir/name in format; returns the file's uri. */
    public static Uri save(Context context, Bitmap bitmap, String dir, String name, Bitmap.CompressFormat format) throws IOException {
        File folder = new File(dir);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(format, 100, out)) {
                throw new IOException("cannot encode " + name);
            }
        }
        return Uri.fromFile(file);
    }
}
