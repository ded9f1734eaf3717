/*
 * Holds typed references to the views of a panel layout: a selected-name row with a remove icon, a
 * time label, and a SeekBar between the bgmSeekStepBack and bgmSeekStepForward containers. The
 * fields are final and are set once by the constructor, which a generated subclass calls with
 * views already found in the inflated hierarchy.
 */
package com.bravonex.app.databinding;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.bravonex.baselib.view.IconFontTextView;

public abstract class BgmPanelBinding extends ViewDataBinding {
  public final ConstraintLayout bgmSeekBarLayout;

  public final ConstraintLayout bgmSeekStepBack;

  public final ConstraintLayout bgmSeekStepForward;

  public final SeekBar bgmTimeSeekBar;

  public final TextView bgmTimeText;

  /**
   * Spelled as the layout id remove_bgm_botton, which the Impl uses to find this view.
   */
  public final IconFontTextView removeBgmBotton;

  public final TextView selectedBgmName;

  public final ConstraintLayout selectedBgmNameLayout;

  protected BgmPanelBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout bgmSeekBarLayout, ConstraintLayout bgmSeekStepBack,
      ConstraintLayout bgmSeekStepForward, SeekBar bgmTimeSeekBar, TextView bgmTimeText,
      IconFontTextView removeBgmBotton, TextView selectedBgmName,
      ConstraintLayout selectedBgmNameLayout) {
    // The Impl passes 0 here, since nothing in this layout is observed.
    super(_bindingComponent, _root, _localFieldCount);
    this.bgmSeekBarLayout = bgmSeekBarLayout;
    this.bgmSeekStepBack = bgmSeekStepBack;
    this.bgmSeekStepForward = bgmSeekStepForward;
    this.bgmTimeSeekBar = bgmTimeSeekBar;
    this.bgmTimeText = bgmTimeText;
    this.removeBgmBotton = removeBgmBotton;
    this.selectedBgmName = selectedBgmName;
    this.selectedBgmNameLayout = selectedBgmNameLayout;
  }
}
