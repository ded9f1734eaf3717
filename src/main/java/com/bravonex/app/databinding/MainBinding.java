/*
 * Holds typed references to the top-level views of a main layout: a MainViewPager, four
 * FrameLayout containers and two ViewStubProxy wrappers for stubs that are inflated only on
 * demand. The fields are final and set once by the constructor that a generated subclass calls.
 */
package com.bravonex.app.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.ViewStubProxy;

import com.bravonex.cloudlib.sns.main.MainViewPager;

public abstract class MainBinding extends ViewDataBinding {
  /**
   * A ViewStubProxy wraps a ViewStub; the inflated view and any binding for it are reachable
   * through the proxy only after the stub is inflated.
   */
  public final ViewStubProxy cloudlibLoadingStub;

  public final FrameLayout fastToolsContainer;

  public final FrameLayout fragContainer;

  public final FrameLayout mainFullscreenLoginGuide;

  public final ViewStubProxy mainSplashStub;

  public final FrameLayout mainTitleBar;

  public final MainViewPager viewPager;

  protected MainBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ViewStubProxy cloudlibLoadingStub, FrameLayout fastToolsContainer, FrameLayout fragContainer,
      FrameLayout mainFullscreenLoginGuide, ViewStubProxy mainSplashStub, FrameLayout mainTitleBar,
      MainViewPager viewPager) {
    // The Impl passes 0, since nothing in this layout is observed.
    super(_bindingComponent, _root, _localFieldCount);
    this.cloudlibLoadingStub = cloudlibLoadingStub;
    this.fastToolsContainer = fastToolsContainer;
    this.fragContainer = fragContainer;
    this.mainFullscreenLoginGuide = mainFullscreenLoginGuide;
    this.mainSplashStub = mainSplashStub;
    this.mainTitleBar = mainTitleBar;
    this.viewPager = viewPager;
  }
}
