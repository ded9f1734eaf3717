/*
 * Holds typed references to the views of a text-entry layout: a ClearEditText with a TextView
 * editTextFg, and cancel and confirm FrameLayouts each holding an ImageView. The layout's root is
 * itself one of the public fields, rootLayout.
 */
package com.bravonex.app.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.bravonex.baselib.view.ClearEditText;

public abstract class EditTextBinding extends ViewDataBinding {
  public final FrameLayout btnCancel;

  public final ImageView btnCancelImg;

  public final FrameLayout btnConfirm;

  public final ImageView btnConfirmImg;

  /**
   * Receives the root of the layout, slot 0 in the Impl, not a child view.
   */
  public final LinearLayout rootLayout;

  public final ClearEditText editText;

  public final TextView editTextFg;

  protected EditTextBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout btnCancel, ImageView btnCancelImg, FrameLayout btnConfirm, ImageView btnConfirmImg,
      LinearLayout rootLayout, ClearEditText editText, TextView editTextFg) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnCancel = btnCancel;
    this.btnCancelImg = btnCancelImg;
    this.btnConfirm = btnConfirm;
    this.btnConfirmImg = btnConfirmImg;
    this.rootLayout = rootLayout;
    this.editText = editText;
    this.editTextFg = editTextFg;
  }
}
