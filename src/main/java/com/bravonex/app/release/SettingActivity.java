/*
 * Shows the app's settings screen. The save-folder row opens an edit dialog. Three checkboxes are
 * each written straight to the default shared preferences, and a last row opens the terms of use.
 * The folder label is read from SavePath when the screen is created and is changed afterwards only
 * when the dialog stores a new path.
 */
package com.bravonex.app.release;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bravonex.app.R;
import com.bravonex.app.common.EulaActivity;

/**
 * The settings the app keeps: the folder pictures are saved to (SavePath), the saved picture's
 * sizes and format (DeviceCapabilities), and the terms of use (EulaActivity). The feedback menu's
 * settings item opens it.
 */
public class SettingActivity extends ParentActivity {
    private TextView savePathView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_activity_setting);
        setTitle(R.string.photo_gnittes_unempupop);

        savePathView = findViewById(R.id.start_setting_save_path);
        savePathView.setText(SavePath.getSavePath(this));
        findViewById(R.id.start_setting_save_path_row).setOnClickListener(v -> editSavePath());
        bindSwitch(R.id.start_setting_high_res, DeviceCapabilities.PREF_HIGH_RES_SAVE);
        bindSwitch(R.id.start_setting_max_res, DeviceCapabilities.PREF_MAX_RES_SAVE);
        bindSwitch(R.id.start_setting_png, DeviceCapabilities.PREF_PNG_FORMAT);
        findViewById(R.id.start_setting_eula).setOnClickListener(
                v -> startActivity(new Intent(this, EulaActivity.class)));
    }

    /**
     * Each checkbox starts from its stored flag, or false when the key was never set. Every toggle
     * is saved at once with apply, which writes in the background.
     */
    private void bindSwitch(int id, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        CheckBox box = findViewById(id);
        box.setChecked(prefs.getBoolean(key, false));
        box.setOnCheckedChangeListener((view, checked) -> prefs.edit().putBoolean(key, checked).apply());
    }

    /**
     * The dialog starts with the current folder. OK trims the input and stores it only if
     * something is left, so a blank entry keeps the old folder and label.
     */
    private void editSavePath() {
        EditText input = new EditText(this);
        input.setText(SavePath.getSavePath(this));
        new AlertDialog.Builder(this)
                .setTitle(R.string.photo_gnittes_unempupop)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String path = input.getText().toString().trim();
                    if (!path.isEmpty()) {
                        SavePath.setSavePath(this, path);
                        savePathView.setText(path);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
