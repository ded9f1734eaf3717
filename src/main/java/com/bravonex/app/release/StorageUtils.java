package com.bravonex.app.release;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;

/**
 * File helpers of the save paths: free space, folders and new files.
 */
public class StorageUtils {

    /** True when external storage has at least megabytes free. */
    public static boolean hasEnoughSpace(Context context, int megabytes) {
        File dir = Environment.getExternalStorageDirectory();
        if (dir == null || !dir.exists()) {
            dir = context.getFilesDir();
        }
        StatFs stat = new StatFs(dir.getAbsolutePath());
        return stat.getAvailableBytes() >= megabytes * 1024L * 1024L;
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean mkdirs(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Creates the file (and its folder); returns its path, or null when it cannot be made. */
    public static String createFile(String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return null;
        }
        try {
            if (file.exists() || file.createNewFile()) {
                return file.getAbsolutePath();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
