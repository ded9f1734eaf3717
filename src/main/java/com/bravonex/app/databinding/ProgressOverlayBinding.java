/*
 * Holds typed references to the views of a progress layout: a LottieAnimationView, a
 * RelativeLayout regularProgress, a ProgressBar and two TextViews. The layout's root
 * RelativeLayout is itself exposed as loadingProgressOverlay, and all fields are set once by the
 * constructor that a generated subclass calls.
 */
package com.bravonex.app.databinding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;

public abstract class ProgressOverlayBinding extends ViewDataBinding {
  public final LottieAnimationView faceProgressView;

  /**
   * Receives the layout's root, slot 0 in the Impl, not a child view.
   */
  public final RelativeLayout loadingProgressOverlay;

  public final TextView loadingText;

  public final RelativeLayout regularProgress;

  public final TextView videoSavingTip;

  public final ProgressBar videoSeekingProgress;

  protected ProgressOverlayBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LottieAnimationView faceProgressView, RelativeLayout loadingProgressOverlay,
      TextView loadingText, RelativeLayout regularProgress, TextView videoSavingTip,
      ProgressBar videoSeekingProgress) {
    super(_bindingComponent, _root, _localFieldCount);
    this.faceProgressView = faceProgressView;
    this.loadingProgressOverlay = loadingProgressOverlay;
    this.loadingText = loadingText;
    this.regularProgress = regularProgress;
    this.videoSavingTip = videoSavingTip;
    this.videoSeekingProgress = videoSeekingProgress;
  }
}
