package com.bravonex.baselib.storage;

import android.text.TextUtils;

import com.bravonex.baselib.common.TheApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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

    public static String getRootPath() {
        return getRootDir();
    }

    /** A name that is safe as one folder name: separators and other odd characters become '_'. */
    public static String toDirName(String name) {
        return TextUtils.isEmpty(name) ? "_" : name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public static String getFolderName(String name) {
        return toDirName(name);
    }

    public static boolean writeText(String text, File file, String charset) {
        return writeFile(text, file, charset);
    }

    /** Whether the folder exists, making it (with its parents) when create is set. */
    public static boolean createDirectory(String path, boolean create) {
        if (path == null) return false;
        File dir = new File(path);
        return dir.isDirectory() || (create && dir.mkdirs());
    }

    /** The file name without its folder and extension: "a/b/c.zip" gives "c", "a/b/c/" gives "c". */
    public static String getBaseName(String path) {
        String name = getFileName(path == null ? null : path.replaceAll("/+$", ""));
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** A size in bytes as megabytes with one decimal, e.g. 1572864 gives "1.5". */
    public static String getMegabytes(int bytes) {
        return String.format(java.util.Locale.US, "%.1f", toMegabytes(bytes));
    }

    /** A file name made from a text (a URL): the hex of its MD5 digest. */
    public static String hashName(String text) {
        try {
            byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return Integer.toHexString(text.hashCode());
        }
    }

    public static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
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

    /** The file's text, or null when it cannot be read. */
    public static String readText(File file, String charset) {
        try {
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), charset);
        } catch (IOException e) {
            return null;
        }
    }

    /** The bytes free on the volume that holds path. */
    public static long getAvailableSize(File path) {
        File existing = path;
        while (existing != null && !existing.exists()) {
            existing = existing.getParentFile();
        }
        return existing == null ? 0 : existing.getUsableSpace();
    }

    public static float toMegabytes(long bytes) {
        return bytes / (1024f * 1024f);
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

    /** Deletes a file or a whole folder; false when there was nothing to delete. */
    public static boolean deleteFile(File file) {
        return file != null && file.exists() && delete(file);
    }

    /** The folder downloaded resource packs unpack into, with a trailing separator. */
    public static String getResourcesRoot() {
        return getRootDir() + File.separator + "resources" + File.separator;
    }

    /** The last path segment: "a/b/c.zip" gives "c.zip". */
    public static String getFileName(String path) {
        if (path == null) return null;
        int slash = path.lastIndexOf('/');
        return slash < 0 ? path : path.substring(slash + 1);
    }

    /** The archive name of an unpacked folder: "a/b/pack/" gives "pack.zip". */
    public static String getSaveName(String dirPath) {
        String trimmed = dirPath.endsWith(File.separator) ? dirPath.substring(0, dirPath.length() - 1) : dirPath;
        return getFileName(trimmed) + ".zip";
    }

    /** Whether path is a folder, and, when nonEmpty, one that holds something. */
    public static boolean checkDirectory(String path, boolean nonEmpty) {
        File dir = new File(path);
        if (!dir.isDirectory()) return false;
        String[] children = dir.list();
        return !nonEmpty || (children != null && children.length > 0);
    }

    /** The stream's whole text; the stream is closed. */
    public static String readStream(InputStream in, String charset) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toString(charset);
        } finally {
            in.close();
        }
    }

    public static String readText(InputStream in, String charset) throws IOException {
        return readStream(in, charset);
    }

    /** The file's text, or null when it can't be read. */
    public static String readFile(File file, String charset) {
        if (file == null || !file.isFile()) return null;
        try {
            return readStream(new FileInputStream(file), charset);
        } catch (IOException e) {
            return null;
        }
    }

    public static String readFileToString(File file, String charset) {
        return readFile(file, charset);
    }

    /** Whether path exists, and, when dir, is a folder. */
    public static boolean exists(String path, boolean dir) {
        File file = new File(path);
        return file.exists() && (!dir || file.isDirectory());
    }

    public static String readString(File file, String charset) {
        return readFile(file, charset);
    }

    /** Writes text as the whole file, making its folder as needed. */
    public static boolean writeFile(String text, File file, String charset) {
        if (text == null || file == null) return false;
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        return writeString(text, file, charset);
    }
}
