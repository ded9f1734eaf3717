/*
 * Shows one folder at a time, starting at the external storage root, and lists its visible
 * subfolders; tapping a row opens that folder and Up opens its parent. open() is the only place
 * that sets current, the path label and the list, so everything on screen always matches current.
 */
package com.bravonex.app.release;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravonex.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user browse the device's folders and add one to "my folders". Adding returns result
 * code 2 with the extra "added", which ImageSelectorFragmentMyFolder waits for.
 */
public class ChooseFolderActivity extends AppCompatActivity {
    public static final int RESULT_ADDED = 2;

    private File current;
    /**
     * Holds the listed folders in the same order as the adapter's rows, so a row's position picks
     * its File.
     */
    private final List<File> children = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picker_activity_choose_folder);
        pathView = findViewById(R.id.picker_choose_path);
        ListView list = findViewById(R.id.picker_choose_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        // Works only because open() fills the adapter from children in the same order.
        list.setOnItemClickListener((parent, view, position, id) -> open(children.get(position)));
        findViewById(R.id.picker_choose_up).setOnClickListener(v -> {
            File parent = current.getParentFile();
            // Up does nothing at the filesystem root, which has no parent, or when the parent
            // can't be read.
            if (parent != null && parent.canRead()) {
                open(parent);
            }
        });
        findViewById(R.id.picker_choose_add).setOnClickListener(v -> addCurrent());
        // Must come after pathView and adapter are set, since open() writes to both.
        open(Environment.getExternalStorageDirectory());
    }

    /** Shows a folder and the folders in it. */
    void open(File folder) {
        current = folder;
        pathView.setText(folder.getAbsolutePath());
        children.clear();
        // listFiles gives null for a folder it can't read; the list then shows empty.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory() && !f.getName().startsWith(".")) {
                    children.add(f);
                }
            }
        }
        // Ignoring case puts "apple", "Banana", "cat" in that order, rather than capitals first.
        Collections.sort(children, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        adapter.clear();
        for (File f : children) {
            adapter.add(f.getName());
        }
    }

    /** Adds the folder shown to "my folders" and returns. */
    void addCurrent() {
        // The activity finishes with the same result code whether or not addMyFolder reports the
        // folder as added.
        boolean added = ImageSelectorBase.addMyFolder(current.getAbsolutePath());
        setResult(RESULT_ADDED, new Intent().putExtra("added", added));
        finish();
    }
}
