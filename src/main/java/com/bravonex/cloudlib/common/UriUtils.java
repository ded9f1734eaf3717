package com.bravonex.cloudlib.common;

import android.net.Uri;

import java.io.File;

/**
 * The file URI of a saved result (a missing class: written from its caller, ShareInfo).
 */
public class UriUtils {
    /** Null for a null file. */
    public static Uri fromFile(File file) {
        return file == null ? null : Uri.fromFile(file);
    }
}
