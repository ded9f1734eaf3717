package com.bravonex.cloudlib.sns.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/**
 * A full-screen light box for one image: the path comes in the launch intent under
 * "extra_image_path" (when "extra_using_image_path" is set), else it shows the image of the view
 * the user tapped. Subclasses read their own extras in
 * initData() and set up their views in initViews().
 */
public class BaseLightBoxActivity extends Activity {

    protected ImageView imageView;

    /** The tapped view's image, handed from startLightBox to the light box it starts (kept for its rebuild after a screen turn). */
    private static Drawable.ConstantState sourceImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            sourceImage = null; // closed for good, not turned: the image is not held on to
        }
    }

    protected void initData() {
    }

    protected void initViews() {
        imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(this::onClick);
        String path = getIntent().getStringExtra("extra_image_path");
        if (getIntent().getBooleanExtra("extra_using_image_path", false) && path != null) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(path));
        } else if (sourceImage != null) {
            imageView.setImageDrawable(sourceImage.newDrawable(getResources()));
        }
        setContentView(imageView);
    }

    /** A tap closes the light box. */
    public void onClick(View v) {
        finish();
    }

    /** Opens the light box from the view the user tapped. */
    protected static void startLightBox(Activity activity, ImageView sourceView, Intent intent) {
        Drawable image = sourceView == null ? null : sourceView.getDrawable();
        // A cross-fade's copy starts unfaded, so the image it fades in is handed on.
        if (image instanceof TransitionDrawable) {
            TransitionDrawable fade = (TransitionDrawable) image;
            image = fade.getDrawable(fade.getNumberOfLayers() - 1);
        }
        sourceImage = image == null ? null : image.getConstantState();
        activity.startActivity(intent);
    }
}
