package com.bravonex.app.release;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The fonts the user has on the device for texts: the font files in the app's fonts folder, each
 * with an id from 1 in file-name order. Id 0 stands for the default font.
 */
public class TextTypefaceUtils {
    private static TextTypefaceUtils instance;
    private final File fontDir;
    private final List<File> fonts = new ArrayList<>();

    private TextTypefaceUtils(Context context) {
        fontDir = new File(context.getFilesDir(), "fonts");
        reload();
    }

    public static synchronized TextTypefaceUtils getInstance(Context context) {
        if (instance == null) {
            instance = new TextTypefaceUtils(context.getApplicationContext());
        }
        return instance;
    }

    /** The fonts folder, where downloaded fonts are put. */
    public String getRootPath() {
        return fontDir.getAbsolutePath();
    }

    /** Lists the font folder again. */
    public synchronized void reload() {
        fonts.clear();
        File[] files = fontDir.listFiles();
        if (files != null) {
            java.util.Arrays.sort(files);
            for (File file : files) {
                String name = file.getName().toLowerCase(java.util.Locale.US);
                if (name.endsWith(".ttf") || name.endsWith(".otf")) {
                    fonts.add(file);
                }
            }
        }
    }

    /** The id of the font whose file name (without extension) is name, or 0. */
    public synchronized int getTypefaceId(String name) {
        for (int i = 0; i < fonts.size(); i++) {
            String fileName = fonts.get(i).getName();
            int dot = fileName.lastIndexOf('.');
            if ((dot > 0 ? fileName.substring(0, dot) : fileName).equalsIgnoreCase(name)) {
                return i + 1;
            }
        }
        return 0;
    }

    public int getFontId(String name) {
        return getTypefaceId(name);
    }

    /** The font of an id, or null for 0 and unknown ids. */
    public synchronized Typeface getTypeface(int id) {
        return id > 0 && id <= fonts.size() ? getTypeface(fonts.get(id - 1)) : null;
    }

    public Typeface getTypeface(File file) {
        try {
            return Typeface.createFromFile(file);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
