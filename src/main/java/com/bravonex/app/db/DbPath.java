package com.bravonex.app.db;

import android.content.Context;

import java.io.File;

/**
 * The folder of the app's databases, named at start (CollageApplication: "gallevio").
 */
public class DbPath {
    private static File dir;

    public static void init(Context context, String name) {
        dir = new File(context.getDatabasePath(name).getParentFile(), name);
        dir.mkdirs();
    }
}
