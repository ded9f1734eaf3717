/*
 * Stores and reads preference values through a content provider reached via the application's
 * ContentResolver. Values travel as text: the put methods turn values into strings and insert a
 * config_key and config_value row at the provider's content URI. The get methods append the key to
 * that URI, take the text returned for it, and parse it, falling back to the caller's default when
 * it is empty, missing or unparsable. Before the first read or write a provider client is acquired
 * once per process under a static lock. Provider failures are logged and swallowed.
 */
package com.bravonex.baselib.prefs;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.config.Logger;
import com.bravonex.baselib.provider.CollageConfigProvider;

/**
 * Preference in cross-process.
 */
public class GlobalPref {
    /**
     * Guards initialized and providerClient, which are static and shared by all callers.
     */
    private static final Object lock = new Object();
    private final ContentResolver resolver;
    private static boolean initialized = false;
    private static ContentProviderClient providerClient = null;


    protected GlobalPref() {
        // Needs TheApplication to hold an application when the singleton is first created; the
        // resolver is fetched once and reused for every call.
        this.resolver = getResolver();
    }

    public static GlobalPref getInstance() {
        return SingletonHolder.INSTANCE;
    }

    // Acquires the provider client only once; IncompatibleClassChangeError is ignored.
    private static void ensureProviderClient(final Uri uri) {
        synchronized (lock) {
            if (initialized) {
                return;
            }
            // The flag is set before the attempt, so a failed or null acquire is not retried in
            // this process; the client is kept in a static field.
            initialized = true;
            try {
                providerClient = getResolver().acquireContentProviderClient(uri);
            } catch (IncompatibleClassChangeError mayBeCantChange) {
            }
        }
    }

    private static ContentResolver getResolver() {
        return TheApplication.getApplication().getContentResolver();
    }

    public boolean getBoolean(String key, boolean defValue) {
        String value = queryValue(key);
        // Boolean.parseBoolean gives true only for "true" ignoring case, so a stored "1" reads as
        // false, not as defValue.
        return (TextUtils.isEmpty(value)) ? defValue : Boolean.parseBoolean(value);
    }

    public String getString(String key, String defValue) {
        String value = queryValue(key);
        return (TextUtils.isEmpty(value)) ? defValue : value;
    }

    public int getInt(String key, int defValue) {
        String value = queryValue(key);
        if (TextUtils.isEmpty(value)) {
            return defValue;
        }

        try {
            // For example "42" gives 42; "4.5" or a number beyond int range, such as one written
            // by putLong, throws and yields defValue.
            return Integer.parseInt(value);
        } catch (Exception | NoSuchMethodError exception) {
            // Falls back to the default when the stored value can't be parsed.
            return defValue;
        }
    }

    public long getLong(String key, long defValue) {
        String value = queryValue(key);
        if (TextUtils.isEmpty(value)) {
            return defValue;
        }

        try {
            return Long.parseLong(value);
        } catch (Exception exception) {
            // Falls back to the default when the stored value can't be parsed.
            return defValue;
        }
    }

    public double getDouble(String key, double defValue) {
        String value = queryValue(key);
        if (TextUtils.isEmpty(value)) {
            return defValue;
        }

        try {
            return Double.parseDouble(value);
        } catch (Exception exception) {
            // Falls back to the default when the stored value can't be parsed.
            return defValue;
        }
    }

    public void putString(String key, String value) {
        updateValue(key, value);
    }

    // make it "String" as much as possible
    public void putInt(String key, int value) {
        // putInt(k, 7) sends the text "7"; the getters parse this text back into the requested
        // type.
        updateValue(key, value + "");
    }

    // make it "String" as much as possible
    public void putLong(String key, long value) {
        updateValue(key, value + "");
    }

    // make it "String" as much as possible
    public void putDouble(String key, double value) {
        updateValue(key, value + "");
    }

    // make it "String" as much as possible
    public void putBoolean(String key, boolean value) {
        updateValue(key, value + "");
    }

    private String queryValue(String key) {
        String value = null;
        try {
            Uri uri = CollageConfigProvider.getContentUri();
            // The key becomes the last path segment of the provider URI, and the stored value
            // comes back as the getType result for that URI.
            uri = Uri.withAppendedPath(uri, key);

            ensureProviderClient(uri);
            value = resolver.getType(uri);
        } catch (Exception e) {
            Logger.errorWithThrowable("[GlobalPref] queryProvider: " + e.getMessage(), e);
        }

        return value;
    }

    private void updateValue(String key, String value) {
        ContentValues contentValues = new ContentValues();
        // Writes go as an insert to the base URI with the key in a column, while reads put the key
        // in the URI path.
        contentValues.put("config_key", key);
        contentValues.put("config_value", value);
        try {
            ensureProviderClient(CollageConfigProvider.getContentUri());
            resolver.insert(CollageConfigProvider.getContentUri(), contentValues);
        } catch (Exception e) {
            // Failures are only logged, so callers get no signal that the value was not written.
            Logger.errorWithThrowable("[GlobalPref] updateValue: " + e.getMessage(), e);
        }
    }


    private static class SingletonHolder {
        public static final GlobalPref INSTANCE = new GlobalPref();
    }

}
