package com.bravonex.app.cloud.share;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bravonex.app.release.EditorActivity;

/**
 * Shares a file the app made outside the editor (a trimmed video, "image_path" of type
 * "filemime"): hands it on to the result page as the editor hands on a saved collage, with the
 * caller's extras (entry, share tags), and closes.
 */
public class FakeShareActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(getIntent());
        intent.setClassName(this, EditorActivity.RESULT_PAGE_CLASS);
        intent.putExtra(EditorActivity.EXTRA_SAVED_PATH, getIntent().getStringExtra("image_path"));
        startActivity(intent);
        finish();
    }
}
