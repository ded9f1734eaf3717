package com.bravonex.app.release;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MediaStore for the tests: a "media" provider keeping the rows inserted per URI, answering
 * queries with the asked columns (a "column = ?" selection filters). addImage writes an image
 * file and lists it, as the camera does.
 */
public class TestMediaStore extends ContentProvider {
    private final Map<String, List<ContentValues>> rows = new HashMap<>();

    /** The gallery, which the user has let the app read (the picker asks on the permission screen). */
    public static void install() {
        Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Writes a solid PNG at dir/name, or its right half the colour right when given, and lists it in MediaStore with that modification time (s). */
    public static File addImage(File dir, String name, long modified, int color, int... right) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        if (right.length > 0) {
            bitmap.setPixels(new int[] {right[0], right[0], right[0], right[0], right[0], right[0], right[0], right[0]}, 0, 2, 2, 0, 2, 4);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, modified);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    public static File addImage(File dir, String name, long modified) throws IOException {
        return addImage(dir, name, modified, Color.BLUE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<ContentValues> list = rows.computeIfAbsent(uri.getPath(), k -> new ArrayList<>());
        list.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, list.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        String column = selection == null ? null : selection.replace("= ?", "").trim();
        for (ContentValues row : rows.getOrDefault(uri.getPath(), new ArrayList<>())) {
            if (column != null && !String.valueOf(row.get(column)).equals(selectionArgs[0])) {
                continue;
            }
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
