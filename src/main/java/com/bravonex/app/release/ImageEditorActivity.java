package com.bravonex.app.release;

import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The single-photo editor screen; its cells report drawing failures to its handler.
 */
public class ImageEditorActivity extends AppCompatActivity {
    public Handler handler = new Handler(Looper.getMainLooper());
}
