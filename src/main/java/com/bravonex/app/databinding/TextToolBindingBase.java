/*
 * Declares the binding type for the text tool layout. It holds a non-null, final reference to each
 * view a caller needs: the containers, the cancel and confirm buttons, three alignment buttons,
 * the edit text, a mask view and two text labels. A concrete subclass finds these views in the
 * inflated layout and passes them to the constructor, so callers reach them as fields rather than
 * through findViewById.
 */
package com.bravonex.app.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.bravonex.app.release.EditTextWithKeyListener;
import com.bravonex.baselib.view.IconFontTextView;

public abstract class TextToolBindingBase extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout baseContainer;

  @NonNull
  public final FrameLayout bottomBar;

  @NonNull
  public final RelativeLayout cancelButton;

  @NonNull
  public final IconFontTextView centerAlignButton;

  @NonNull
  public final RelativeLayout confirmButton;

  @NonNull
  public final EditTextWithKeyListener editText;

  @NonNull
  public final IconFontTextView leftAlignButton;

  @NonNull
  public final View mask;

  @NonNull
  public final IconFontTextView rightAlignButton;

  @NonNull
  public final TextView textRecent;

  @NonNull
  public final TextView textTemplate;

  @NonNull
  public final ConstraintLayout textToolBar;

  /**
   * The first three arguments go to ViewDataBinding, and _localFieldCount is the number of
   * observed fields it tracks. The view parameters are not in field order: editText comes after
   * rightAlignButton, so a subclass must pass views in exactly this sequence or the casts will
   * fail.
   */
  protected TextToolBindingBase(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout baseContainer, FrameLayout bottomBar, RelativeLayout cancelButton,
      IconFontTextView centerAlignButton, RelativeLayout confirmButton,
      IconFontTextView leftAlignButton, IconFontTextView rightAlignButton,
      EditTextWithKeyListener editText, View mask, TextView textRecent, TextView textTemplate,
      ConstraintLayout textToolBar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.baseContainer = baseContainer;
    this.bottomBar = bottomBar;
    this.cancelButton = cancelButton;
    this.centerAlignButton = centerAlignButton;
    this.confirmButton = confirmButton;
    this.editText = editText;
    this.leftAlignButton = leftAlignButton;
    this.mask = mask;
    this.rightAlignButton = rightAlignButton;
    this.textRecent = textRecent;
    this.textTemplate = textTemplate;
    this.textToolBar = textToolBar;
  }
}
