/*
 * Shows a full-screen preview of one image or video whose path and optional author details arrive
 * as fragment arguments. onCreate reads the arguments, onCreateView inflates the layout and calls
 * setupViews, which fills the author views and starts loading, and onViewCreated then puts the
 * still image back on top of a hidden video. For a video, the file is also drawn into the image
 * view as a backdrop; when the first video frame renders, the image fades out and the video is
 * shown. The back button and an empty path both hand control back to the host ImageSelectorBase
 * through closePreview.
 */
package com.bravonex.app.release;

import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravonex.app.R;
import com.bravonex.app.common.BugTracker;
import com.bravonex.app.common.ErrorDialog;
import com.bravonex.baselib.common.CommonBaseFragment;
import com.bravonex.baselib.common.SimpleWebViewActivity;
import com.bravonex.cloudlib.sns.videolist.widget.TextureVideoView;

import java.io.File;

public class ImageSelectorSimpleImagePreviewFragment extends CommonBaseFragment implements
    View.OnClickListener {
// ------------------------------------------------------------------------------------------------
// Fields
// ------------------------------------------------------------------------------------------------

  private String path;
  /**
   * Author fields default to an empty string when the argument is missing; the author container
   * needs all three to be non-empty.
   */
  private String authorName;
  private String authorUsername;
  private String authorLink;
  /**
   * Requests automatic playback; setupViews clears it when it starts playing.
   */
  private boolean isVideo;

// ------------------------------------------------------------------------------------------------
// Base Fragment Methods
// ------------------------------------------------------------------------------------------------

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments every field stays null; TextUtils.isEmpty treats null as empty, so
    // setupViews then closes the preview.
    Bundle bundle = getArguments();
    if (bundle != null) {
      path = bundle.getString("path", "");
      authorName = bundle.getString("author_name", "");
      authorUsername = bundle.getString("author_username", "");
      authorLink = bundle.getString("author_link", "");
      isVideo = bundle.getBoolean("is_video", false);
    }
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view;
    try {
      view = inflater.inflate(R.layout.photo_weiverp_elpmis_egami_tnemgarf, container, false);
    } catch (InflateException e) {
      // 如果preview fragment inflat失敗，先不開preview
      System.gc();
      // After a failed inflate, garbage collection is requested twice and the inflate is retried
      // once.
      System.gc();
      try {
        view = inflater.inflate(R.layout.photo_weiverp_elpmis_egami_tnemgarf, container, false);
      } catch (InflateException retryException) {
        // On a second failure an ErrorDialog is shown and a blank TextView is returned so the
        // fragment still has a view; setupViews is skipped.
        retryException.printStackTrace();
        ErrorDialog dlg = new ErrorDialog(getActivity());
        dlg.show();
        TextView textView = new TextView(getActivity());
        textView.setText(" ");
        return textView;
      }
    }
    // A view with a click listener consumes taps, so taps on empty areas stop here; onClick
    // ignores every id except back_btn.
    view.setOnClickListener(this);
    setupViews(view);
    return view;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Runs after onCreateView, so after setupViews; with the fallback TextView both lookups return
    // null and nothing changes.
    TextureVideoView videoView = view.findViewById(R.id.preview_video);
    ImageView previewImageView = view.findViewById(R.id.preview_image);
    if (videoView != null && previewImageView != null) {
      // 先顯示preview_image襯底，讓上面的videoView剛開始透明，
      // 等到移除preview_image再顯示videoView
      previewImageView.setVisibility(View.VISIBLE);
      previewImageView.setAlpha(1.0f);

      videoView.hideVideo();
    }
  }
// ------------------------------------------------------------------------------------------------
// Private Methods
// ------------------------------------------------------------------------------------------------

  private void setupViews(View view) {
    view.findViewById(R.id.back_btn).setOnClickListener(this);
    // With no path there is nothing to load, so the host is asked to leave without accepting the
    // selection.
    if (TextUtils.isEmpty(this.path)) {
      closePreview();
      return;
    }

    // unsplash author link
    if (!TextUtils.isEmpty(authorName)) {
      TextView text = view.findViewById(R.id.unsplash_author_link);
      text.setText(authorName);
      view.findViewById(R.id.unsplash_author_link).setVisibility(View.VISIBLE);
    }

    // If any of the three values is missing, the whole author container is hidden.
    if (TextUtils.isEmpty(authorName)
        || TextUtils.isEmpty(authorUsername)
        || TextUtils.isEmpty(authorLink)) {
      view.findViewById(R.id.unsplash_author_container).setVisibility(View.GONE);
    } else {

      view.findViewById(R.id.unsplash_author_container).setVisibility(View.VISIBLE);
      // 作者名
      TextView text = view.findViewById(R.id.unsplash_author_name);
      text.setText(authorName);

      // 帳號名
      String username = "@" + authorUsername;
      text = view.findViewById(R.id.unsplash_author_link);
      text.setText(username);

      view.findViewById(R.id.unsplash_author_link).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The click is ignored once isFragmentGone reports the fragment gone, so getActivity is
          // not used then.
          if (isFragmentGone()) {
            return;
          }
          SimpleWebViewActivity.start(getActivity(), authorLink, authorLink);
        }
      });
    }

    // The branch is chosen by the file type through BitmapLoader, not by the is_video argument;
    // isVideo only decides autoplay.
    if (BitmapLoader.isVideoFile(path)) {
      final View progressBar = view.findViewById(R.id.preview_progress_bar);
      progressBar.setVisibility(View.VISIBLE);
      final ImageView previewImageView = view.findViewById(R.id.preview_image);
      previewImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      final TextureVideoView previewVideo = view.findViewById(R.id.preview_video);
      previewVideo.setScaleType(TextureVideoView.ScaleType.FIT_CENTER);
      previewVideo.setVideoPath(path);
      previewVideo.setOnClickListener(this);
      previewVideo.setMediaPlayerCallback(new TextureVideoView.MediaPlayerCallback() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {

        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
          // Only the first-frame rendering event starts the fade; returning false leaves every
          // info event to the player's default handling.
          if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            // 影片開始繪製時，淡出preview image
            ViewCompat.animate(previewImageView).cancel();
            // Fades alpha from 1 to 0; onViewCreated set it to 1. The progress bar goes at the
            // start of the fade; at the end the image is removed and the video shown, and any
            // exception from showVideo is dropped.
            ViewCompat.animate(previewImageView).setStartDelay(0L).setListener(
                new ViewPropertyAnimatorListener() {
                  @Override
                  public void onAnimationStart(View view) {
                    if (progressBar != null) {
                      progressBar.setVisibility(View.GONE);
                    }
                  }

                  @Override
                  public void onAnimationEnd(View view) {
                    view.setVisibility(View.GONE);
                    try {
                      if (previewVideo.isVideoHidden()) {
                        previewVideo.showVideo();
                      }
                    } catch (Exception e) {
                    }
                  }

                  @Override
                  public void onAnimationCancel(View view) {

                  }
                }).alpha(0f);
          }
          return false;
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
          return false;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {

        }

        @Override
        public void onCompletion(MediaPlayer mp) {

        }
      });
      // Cleared before playing, so if the view is rebuilt in the same instance the video does not
      // start again by itself.
      if (isVideo) {
        isVideo = false;
        previewVideo.play();
      }
      // Draws the file into the image view as the backdrop while the video prepares; NONE skips
      // the disk cache, and dontAnimate shows the result without a crossfade from the color
      // placeholder.
      Glide.with(this).load(new File(path))
          .diskCacheStrategy(DiskCacheStrategy.NONE)
          .listener(new RequestListener<Drawable>() {

            @Override
            public boolean onResourceReady(Drawable drawable, Object model,
                Target<Drawable> target, DataSource dataSource,
                boolean isFirstResource) {
              ViewGroup parent = (ViewGroup) previewImageView.getParent();
              progressBar.setVisibility(View.GONE);
              // Returning false lets Glide put the drawable into the image view itself; the
              // listener only hides the progress bar.
              return false;
            }

            @Override
            public boolean onLoadFailed(GlideException e, Object model,
                Target<Drawable> target, boolean isFirstResource) {
              // Returning false leaves the failure to Glide's default handling; the progress bar
              // is not hidden on this path.
              return false;
            }
          }).placeholder(R.color.photo_kcalb_gp).dontAnimate().into(previewImageView);
    } else {
      final ImageView previewImageView = view.findViewById(R.id.preview_image);
      final View progressBar = view.findViewById(R.id.preview_progress_bar);
      previewImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      previewImageView.setTag(path);
      previewImageView.setOnClickListener(this);
      progressBar.setVisibility(View.VISIBLE);

      if (URLUtil.isValidUrl(path)) {
        Glide.with(this).load(path)
            .diskCacheStrategy(DiskCacheStrategy.NONE).listener(new RequestListener<Drawable>() {
              @Override
              public boolean onResourceReady(Drawable drawable, Object model,
                  Target<Drawable> target, DataSource dataSource,
                  boolean isFirstResource) {
                ViewGroup parent = (ViewGroup) previewImageView.getParent();
                progressBar.setVisibility(View.GONE);
                return false;
              }

              @Override
              public boolean onLoadFailed(GlideException e, Object model,
                  Target<Drawable> target, boolean isFirstResource) {
                return false;
              }
            }).placeholder(R.color.photo_kcalb_gp).dontAnimate().into(previewImageView);
      } else {
        Glide.with(this).load(new File(path))
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .listener(new RequestListener<Drawable>() {

              @Override
              public boolean onResourceReady(Drawable drawable, Object model,
                  Target<Drawable> target, DataSource dataSource,
                  boolean isFirstResource) {
                ViewGroup parent = (ViewGroup) previewImageView.getParent();
                progressBar.setVisibility(View.GONE);
                return false;
              }

              @Override
              public boolean onLoadFailed(GlideException e, Object model,
                  Target<Drawable> target, boolean isFirstResource) {
                return false;
              }
            }).placeholder(R.color.photo_kcalb_gp).dontAnimate().into(previewImageView);
      }
    }
  }

// ------------------------------------------------------------------------------------------------
// Base Fragment Lifecycle
// ------------------------------------------------------------------------------------------------


  @Override
  public void onResume() {
    // Lifecycle breadcrumbs for BugTracker, logged before the super call.
    BugTracker.log("ImageSelectorSimpleImagePreviewFragment/onResume");
    super.onResume();
  }


  @Override
  public void onDestroy() {
    BugTracker.log("ImageSelectorSimpleImagePreviewFragment/onDestroy");
    super.onDestroy();
  }


  @Override
  public void onClick(View v) {
    // Only back_btn acts; the root view, the image and the video share this listener, and their
    // clicks fall through.
    int id = v.getId();
    if (id == R.id.back_btn) {
      closePreview();
    }
  }

  /**
   * Nothing happens if the host is not an ImageSelectorBase; false is passed to
   * tryAcceptSelection.
   */
  private void closePreview() {
    FragmentActivity activity = getActivity();
    if(activity instanceof ImageSelectorBase) {
      ((ImageSelectorBase)activity).tryAcceptSelection(false);
    }
  }
}
