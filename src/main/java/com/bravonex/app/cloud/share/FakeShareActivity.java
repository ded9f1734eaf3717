package com.bravonex.app.cloud.share;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.bravonex.cloudlib.common.UriUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Shares a file the app made ("image_path" of mime type "filemime"; the result page's share
 * button, a trimmed video): starts the system's share of it, with the share tags ("shareTag") as
 * its text, for the app the user chooses, and closes.
 */
public class FakeShareActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(getIntent().getStringExtra("filemime"));
        send.putExtra(Intent.EXTRA_STREAM, UriUtils.fromFile(new File(getIntent().getStringExtra("image_path"))));
        ArrayList<String> tags = getIntent().getStringArrayListExtra("shareTag");
        if (tags != null) {
            send.putExtra(Intent.EXTRA_TEXT, TextUtils.join("", tags));
        }
        startActivity(Intent.createChooser(send, null));
        finish();
    }
}
