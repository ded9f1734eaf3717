package com.bravonex.imagelib;

import android.content.Context;
import android.graphics.Path;

import androidx.core.graphics.PathParser;

import com.bravonex.baselib.common.TheApplication;
import com.caverock.androidsvg.SVG;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The paths a text can run along: the SVG files of the assets' text_path folder (each one path,
 * keyed by its file name), in name order. Report keys count from 2, after the panel (0) and the
 * clear row (1).
 */
public class TextPathManager {
    private static final String DIR = "text_path";
    private static final Pattern PATH_DATA = Pattern.compile("\\sd=\"([^\"]+)\"");
    private static TextPathManager instance;
    private final ArrayList<SvgItem> items = new ArrayList<>();

    private TextPathManager(Context context) {
        try {
            String[] files = context.getAssets().list(DIR);
            if (files == null) {
                return;
            }
            Arrays.sort(files);
            for (String file : files) {
                if (!file.endsWith(".svg")) {
                    continue;
                }
                String source = read(context, DIR + "/" + file);
                Matcher matcher = PATH_DATA.matcher(source);
                if (matcher.find()) {
                    items.add(new SvgItem(file.substring(0, file.length() - 4), matcher.group(1), SVG.getFromString(source)));
                }
            }
        } catch (IOException | com.caverock.androidsvg.SVGParseException ignored) {
        }
    }

    public static synchronized TextPathManager getInstance() {
        if (instance == null) {
            instance = new TextPathManager(TheApplication.getAppContext());
        }
        return instance;
    }

    private static String read(Context context, String name) throws IOException {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public ArrayList<SvgItem> getPathItems() {
        return items;
    }

    /** The path of a listed SVG, or null (null or an SVG not listed here). */
    public Path createPath(SVG svg) {
        for (SvgItem item : items) {
            if (svg != null && item.getPathSvg() == svg) {
                return createPath(item.getPathSource());
            }
        }
        return null;
    }

    /** The path of SVG path data, or null. */
    public Path createPath(String pathData) {
        if (pathData == null) {
            return null;
        }
        try {
            return PathParser.createPathFromPathData(pathData);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The key a path's use is reported under, or null for a path not listed. */
    public static String getReportKey(String key) {
        ArrayList<SvgItem> list = getInstance().items;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getKey().equals(key)) {
                return String.valueOf(i + 2);
            }
        }
        return null;
    }
}
