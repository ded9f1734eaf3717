/*
 * Stores string settings in one private SharedPreferences file in the provider's own process.
 * insert writes a key's value, and getType reads it back using the key taken from the URI path.
 */
package com.bravonex.baselib.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

/**
 * The app's settings shared across its processes (GlobalPref): a row is a config_key and its
 * config_value, stored as strings; getType on content://AUTHORITY/KEY answers the key's value.
 */
public class CollageConfigProvider extends ContentProvider {
    public static final String AUTHORITY = "com.bravonex.app.config";

    public static Uri getContentUri() {
        return Uri.parse("content://" + AUTHORITY);
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences("collage_config", Context.MODE_PRIVATE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Only the last path segment is the key; the bare content URI has none and yields null.
        String key = uri.getLastPathSegment();
        return key == null ? null : prefs().getString(key, null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String key = values.getAsString("config_key");
        // apply writes asynchronously; a null config_value removes the key, as SharedPreferences
        // defines for putString.
        prefs().edit().putString(key, values.getAsString("config_value")).apply();
        return Uri.withAppendedPath(getContentUri(), key);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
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
