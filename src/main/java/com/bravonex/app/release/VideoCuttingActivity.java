/*
 * Hosts a video crop-and-trim fragment in one of two modes, chosen by the "entry" extra. For
 * "video_grid_trim", the fragment edits the image at the given index in the shared ImageContainer,
 * and the result is written back into that image's adjustment before returning to the editor. For
 * any other entry, the fragment trims the video at the given path, the container is replaced with
 * the single result, and the share screen opens. Cancel and Back both go through goBack, which
 * starts the screen matching the entry and then finishes.
 */
package com.bravonex.app.release;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bravonex.app.MainPageActivity;
import com.bravonex.app.R;
import com.bravonex.app.cloud.share.FakeShareActivity;
import com.bravonex.app.common.ErrorDialog;
import com.bravonex.app.common.ErrorReporter;

import java.util.ArrayList;
import java.util.List;

public class VideoCuttingActivity extends ParentActivity {
    private String imagePath;
    private String entry;
    private int imageIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            imagePath = getIntent().getStringExtra("image_path");
            entry = getIntent().getStringExtra("entry");
            // A missing index comes back as -1, which the grid mode then rejects.
            imageIndex = getIntent().getIntExtra("image_index", -1);
        }
        try {
            // If the layout cannot be inflated, an error dialog is shown and setup still goes on
            // to build the fragment.
            setContentView(R.layout.photo_porc_oediv_ytivitca);
        } catch (Exception e) {
            e.printStackTrace();
            isLoaded = true;
            ErrorDialog dialog = new ErrorDialog(this);
            dialog.show();
        }

        VideoCropPreviewFragment videoEdit = new VideoCropPreviewFragment();
        if ("video_grid_trim".equals(entry)) {
            ImageParams[] images = ImageContainer.getInstance().getImages();
            // Each bad-input case reports the same error code and returns before any fragment is
            // shown.
            if (images == null) {
                ErrorReporter.report("362", this, true);
                return;
            }
            if (imageIndex < 0 || imageIndex >= images.length) {
                ErrorReporter.report("362", this, true);
                return;
            }
            // Grid mode starts from the image's name and its existing adjustment, so earlier trim
            // and crop settings are shown again.
            videoEdit.setVideoWithSettings(images[imageIndex].name,
                    images[imageIndex].adjustment);
        } else {
            if (imagePath == null) {
                ErrorReporter.report("362", this, true);
                return;
            }
            videoEdit.setVideoPath(imagePath);
        }
        videoEdit.setCropCallback(new VideoCropPreviewFragment.CropCallback() {
            @Override
            public void onFinish(CropResult result) {
                if ("video_grid_trim".equals(entry)) {
                    ImageParams[] images = ImageContainer.getInstance().getImages();
                    if (images != null && images.length > 0 && imageIndex >= 0 &&
                            images[imageIndex].adjustment != null) {
                        // Copies every trim, crop, thumbnail and progress value from the result,
                        // and sets modified so the editor can tell this item was changed.
                        images[imageIndex].adjustment.path = result.path;
                        images[imageIndex].adjustment.startTime = result.startTime;
                        images[imageIndex].adjustment.endTime = result.endTime;
                        images[imageIndex].adjustment.duration = result.duration;

                        images[imageIndex].adjustment.cropLeft = result.cropLeft;
                        images[imageIndex].adjustment.cropTop = result.cropTop;
                        images[imageIndex].adjustment.cropRight = result.cropRight;
                        images[imageIndex].adjustment.cropBottom = result.cropBottom;
                        images[imageIndex].adjustment.thumbIndex = result.thumbIndex;
                        images[imageIndex].adjustment.thumbOffset = result.thumbOffset;
                        images[imageIndex].adjustment.progressLow = result.progressLow;
                        images[imageIndex].adjustment.progressHigh = result.progressHigh;
                        images[imageIndex].adjustment.modified = true;
                    }
                    goBack();
                } else {
                    ImageParams image = new ImageParams(result.path);
                    image.adjustment = result;
                    List<ImageParams> imageParams = new ArrayList<>();
                    imageParams.clear();
                    imageParams.add(image);
                    // Replaces the whole container with just this clip, so anything selected
                    // before is dropped.
                    ImageContainer.getInstance().setImages(imageParams.toArray(new ImageParams[0]));
                    // Removes the fragment before starting the next screen and finishing.
                    hideFragment("VideoCropPreviewFragment");
                    Intent intent = new Intent(VideoCuttingActivity.this, FakeShareActivity.class);
                    intent.putExtra("entry", entry);
                    intent.putExtra("image_path", result.path);
                    intent.putExtra("isShare", true);
                    intent.putExtra("filemime", "video/mp4");
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onCancel() {
                goBack();
            }
        });
        // Uses the same tag that hideFragment looks up later.
        showFragment(R.id.layout_container, videoEdit, "VideoCropPreviewFragment");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed through goBack so the previous screen is restarted before the
        // default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
            goBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void goBack() {
        if (isFinishing()) { // a second Back pressed quickly: the screen is already left
            return;
        }
        hideFragment("VideoCropPreviewFragment");
        if ("ImageSelector".equals(entry)) {
            // The screen to return to follows from the entry. Any unknown or missing entry goes
            // back to the main page.
            startActivity(new Intent(this, PhotoSelectorActivity.class));
            finish();
        } else if ("ImageSelectorWithLayout".equals(entry)) {
            startActivity(new Intent(this, PhotoSelectorWithLayoutActivity.class));
            finish();
        } else if ("video_grid_trim".equals(entry)) {
            startActivity(new Intent(this, EditorActivity.class));
            finish();
        } else {
            startActivity(new Intent(this, MainPageActivity.class));
            finish();
        }
    }

    /**
     * Returns false when the activity is stopped or finishing, or when no fragment has the tag.
     * Once a fragment is found it returns true, even if the commit threw and was only logged.
     */
    public boolean hideFragment(String id) {
        if (isStopped()) {
            return false;
        }
        if (isFinishing()) {
            return false;
        }
        androidx.fragment.app.Fragment fragment = null;

        if ((fragment = getSupportFragmentManager().findFragmentByTag(id)) != null) {
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.remove(fragment);

            try {
                trans.commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            return true;
        }
        return false;
    }

    /**
     * Does nothing while the activity is stopped or finishing. Uses commitNow, so the fragment is
     * attached before onCreate returns, and any failure is only logged.
     */
    public void showFragment(int id, androidx.fragment.app.Fragment fragment, String tag) {
        if (isStopped()) {
            return;
        }
        if (isFinishing()) {
            return;
        }
        try {
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.replace(id, fragment, tag);
            trans.commitNow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
