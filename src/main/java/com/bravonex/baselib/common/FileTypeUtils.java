package com.bravonex.baselib.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/** Tells an image file's type from its first bytes. */
public final class FileTypeUtils {

    private FileTypeUtils() {
    }

    /** "gif", "png", "jpg", "webp" or "bmp" by the stream's first bytes; "" when unknown or unreadable. */
    public static String detectType(InputStream in) {
        byte[] head = new byte[12];
        int n;
        try {
            n = in.read(head);
        } catch (IOException e) {
            return "";
        }
        if (n >= 4 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F' && head[3] == '8') {
            return "gif";
        }
        if (n >= 4 && (head[0] & 0xff) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') {
            return "png";
        }
        if (n >= 3 && (head[0] & 0xff) == 0xFF && (head[1] & 0xff) == 0xD8 && (head[2] & 0xff) == 0xFF) {
            return "jpg";
        }
        if (n >= 12 && head[0] == 'R' && head[1] == 'I' && head[2] == 'F' && head[3] == 'F'
                && head[8] == 'W' && head[9] == 'E' && head[10] == 'B' && head[11] == 'P') {
            return "webp";
        }
        if (n >= 2 && head[0] == 'B' && head[1] == 'M') {
            return "bmp";
        }
        return "";
    }

    /** The type in lower case without a leading dot or "image/", with "jpeg" as "jpg"; "" for null. */
    public static String normalizeType(String type) {
        if (type == null) {
            return "";
        }
        String t = type.trim().toLowerCase(Locale.US);
        if (t.startsWith("image/")) {
            t = t.substring("image/".length());
        }
        if (t.startsWith(".")) {
            t = t.substring(1);
        }
        return t.equals("jpeg") ? "jpg" : t;
    }
}
