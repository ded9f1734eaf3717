package com.bravonex.baselib.storage;

import android.text.TextUtils;

import com.bravonex.baselib.common.TheApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * The app's storage folder and the file helpers its resource code calls (a missing class: written
 * from its callers, with only the members they call). The folder is the app's private files
 * folder.
 */
public class StoragePaths {

    public static String getRootDir() {
        return TheApplication.getAppContext().getFilesDir().getAbsolutePath();
    }

    /** A name that is safe as one folder name: separators and other odd characters become '_'. */
    public static String toDirName(String name) {
        return TextUtils.isEmpty(name) ? "_" : name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public static boolean writeString(String text, File file, String charset) {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), charset)) {
            writer.write(text);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Deletes a file, or a folder with all it holds. */
    public static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }
}
