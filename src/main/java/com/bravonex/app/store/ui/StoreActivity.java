package com.bravonex.app.store.ui;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The store screen (its tabs and pages join with the store's issue). startWithOptions opens it
 * with the caller's options as extras.
 */
public class StoreActivity extends AppCompatActivity {

    public static void startWithOptions(Activity activity, int tab, int source, boolean fromMainPage,
            boolean fromEditor, boolean fromVideoProcess, Class<?> returnTo, boolean openSearch, int materialType) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, StoreActivity.class);
        intent.putExtra("tab", tab);
        intent.putExtra("source", source);
        intent.putExtra("is_from_main_page", fromMainPage);
        intent.putExtra("from_editor", fromEditor);
        intent.putExtra("from_video_process", fromVideoProcess);
        if (returnTo != null) {
            intent.putExtra("return_to", returnTo.getName());
        }
        intent.putExtra("open_search", openSearch);
        intent.putExtra("material_type", materialType);
        activity.startActivity(intent);
    }

    /** Opens the store on a tab from the editor, for a result (e.g. a font to use). */
    public static void startForResult(Activity activity, int tab, int requestCode) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, StoreActivity.class);
        intent.putExtra("tab", tab);
        intent.putExtra("from_editor", true);
        activity.startActivityForResult(intent, requestCode);
    }
}
