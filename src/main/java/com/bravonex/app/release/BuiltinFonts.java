package com.bravonex.app.release;

import android.content.Context;
import android.graphics.Typeface;

import com.bravonex.baselib.common.TheApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The fonts that come with the app: the font files of the assets' fonts folder, by name (the
 * file name without extension), in name order.
 */
public final class BuiltinFonts {
    private static final String DIR = "fonts";

    private BuiltinFonts() {
    }

    public static ArrayList<String> getNames() {
        ArrayList<String> names = new ArrayList<>();
        Context context = TheApplication.getAppContext();
        if (context == null) {
            return names;
        }
        try {
            String[] files = context.getAssets().list(DIR);
            if (files != null) {
                Arrays.sort(files);
                for (String file : files) {
                    if (file.endsWith(".ttf") || file.endsWith(".otf")) {
                        names.add(file.substring(0, file.lastIndexOf('.')));
                    }
                }
            }
        } catch (IOException ignored) {
        }
        return names;
    }

    /** The built-in font named name, or null. */
    public static Typeface getTypeface(Context context, String name) {
        for (String ext : new String[]{".ttf", ".otf"}) {
            try {
                return Typeface.createFromAsset(context.getAssets(), DIR + "/" + name + ext);
            } catch (RuntimeException ignored) {
            }
        }
        return null;
    }
}
