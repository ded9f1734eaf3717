/*
 * Holds typed references to six views of a splash layout: two LinearLayouts, two FrameLayouts, the
 * ImageView pgLogo and the IconFontTextView pgContent. The outermost root view is not among them;
 * the Impl keeps it in a private field.
 */
package com.bravonex.app.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.databinding.ViewDataBinding;

import com.bravonex.baselib.view.IconFontTextView;

public abstract class SplashBinding extends ViewDataBinding {
  public final LinearLayout header;

  public final FrameLayout nativeAdContainer;

  public final IconFontTextView pgContent;

  public final ImageView pgLogo;

  /**
   * The Impl passes bindings[1] here, a child, not the root at slot 0.
   */
  public final LinearLayout splashAdRootView;

  public final FrameLayout splashSkip;

  protected SplashBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout header, FrameLayout nativeAdContainer, IconFontTextView pgContent,
      ImageView pgLogo, LinearLayout splashAdRootView, FrameLayout splashSkip) {
    // The Impl passes 0, since nothing in this layout is observed.
    super(_bindingComponent, _root, _localFieldCount);
    this.header = header;
    this.nativeAdContainer = nativeAdContainer;
    this.pgContent = pgContent;
    this.pgLogo = pgLogo;
    this.splashAdRootView = splashAdRootView;
    this.splashSkip = splashSkip;
  }
}
