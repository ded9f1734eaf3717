/*
 * Holds the one ImageView of its layout, videoThum, set once by the constructor that a generated
 * subclass calls.
 */
package com.bravonex.app.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.databinding.ViewDataBinding;

public abstract class VideoThumbBinding extends ViewDataBinding {
  public final ImageView videoThum;

  protected VideoThumbBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView videoThum) {
    super(_bindingComponent, _root, _localFieldCount);
    this.videoThum = videoThum;
  }
}
