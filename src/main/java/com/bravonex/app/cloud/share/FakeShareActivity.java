package com.bravonex.app.cloud.share;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bravonex.app.cloud.share.newshare.ResultPageActivity;
import com.bravonex.app.cloud.share.newshare.ShareInfo;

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
        intent.setClass(this, ResultPageActivity.class);
        intent.putExtra("share_info", new ShareInfo(getIntent().getStringExtra("image_path"),
                "video/mp4".equals(getIntent().getStringExtra("filemime")) ? 10 : 0));
        startActivity(intent);
        finish();
    }
}
