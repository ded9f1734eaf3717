package com.bravonex.app.release;

import android.content.Context;
import android.graphics.Typeface;

import com.bravonex.app.resources.font.FontConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The fonts the user has for texts: the fonts downloaded into the app's fonts folder (newest
 * first) and then the built-in fonts (BuiltinFonts). The font panel finds them here by name, as
 * it may leave some out; a font's id is its place + 1, and id 0 stands for the default font.
 */
public class TextTypefaceUtils {
    private static TextTypefaceUtils instance;
    private final Context context;
    private final File fontDir;
    private final List<File> downloaded = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private final ConcurrentHashMap<Integer, Typeface> typefaces = new ConcurrentHashMap<>();

    private TextTypefaceUtils(Context context) {
        this.context = context;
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
        downloaded.clear();
        names.clear();
        Map<Integer, Typeface> loaded = new HashMap<>();
        downloaded.addAll(listFonts());
        for (int i = downloaded.size() - 1; i >= 0; i--) {
            Typeface typeface = getTypeface(downloaded.get(i));
            if (typeface != null) {
                loaded.put(names.size(), typeface);
                names.add(baseName(downloaded.get(i).getName()));
            }
        }
        for (String name : BuiltinFonts.getNames()) {
            Typeface typeface = BuiltinFonts.getTypeface(context, name);
            if (typeface != null) {
                loaded.put(names.size(), typeface);
                names.add(name);
            }
        }
        typefaces.putAll(loaded);
        typefaces.keySet().retainAll(loaded.keySet());
    }

    /** The font files in the fonts folder now, oldest first. */
    private List<File> listFonts() {
        List<File> fonts = new ArrayList<>();
        File[] files = fontDir.listFiles();
        if (files != null) {
            Arrays.sort(files, (a, b) -> a.lastModified() != b.lastModified()
                    ? Long.compare(a.lastModified(), b.lastModified()) : a.getName().compareTo(b.getName()));
            for (File file : files) {
                String name = file.getName().toLowerCase(java.util.Locale.US);
                if (name.endsWith(".ttf") || name.endsWith(".otf")) {
                    fonts.add(file);
                }
            }
        }
        return fonts;
    }

    public void reload(Context context) {
        reload();
    }

    private static String baseName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /** The fonts by their place in the list. */
    public ConcurrentHashMap<Integer, Typeface> getTypefaces() {
        return typefaces;
    }

    /** The fonts' names (file names without extension) by their place in the list. */
    public synchronized List<String> getFontList() {
        return new ArrayList<>(names);
    }

    /** The place of typeface in the list, or -1. */
    public int indexOf(Typeface typeface) {
        for (java.util.Map.Entry<Integer, Typeface> entry : typefaces.entrySet()) {
            if (entry.getValue() == typeface) {
                return entry.getKey();
            }
        }
        return -1;
    }

    /** The id of the font named name, or 0. */
    public synchronized int getTypefaceId(String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return i + 1;
            }
        }
        return 0;
    }

    public int getFontId(String name) {
        return getTypefaceId(name);
    }

    /** The font of an id, or null for 0 and unknown ids. */
    public Typeface getTypeface(int id) {
        return id > 0 ? typefaces.get(id - 1) : null;
    }

    public Typeface getTypeface(File file) {
        try {
            return Typeface.createFromFile(file);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The downloaded fonts in the order they came: their names (without extension), types (the
     * extension) and paths, as the fonts folder holds them now.
     */
    public synchronized List<List<String>> getDownloadedFonts() {
        List<String> fontNames = new ArrayList<>();
        List<String> types = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (File file : listFonts()) {
            fontNames.add(baseName(file.getName()));
            types.add(file.getName().substring(file.getName().lastIndexOf('.') + 1));
            paths.add(file.getAbsolutePath());
        }
        return Arrays.asList(fontNames, types, paths);
    }

    /** The list of the downloaded fonts' details (file, name, price) the store keeps, as JSON. */
    public static String getFontInfoSource(Context context) throws IOException {
        File file = context.getFileStreamPath(FontConstants.INSTANCE.getDownloadedListFileName());
        if (!file.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        }
    }
}
