/*
 * Binds the text tool layout to the fields of TextToolBindingBase. A static table maps each view
 * ID to a slot, mapBindings fills a 13-slot array from the inflated root, and the constructor
 * casts the slots into the base fields. The layout has no variables, so binding only tracks and
 * clears a dirty flag.
 */
package com.bravonex.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.bravonex.app.R;
import com.bravonex.app.release.EditTextWithKeyListener;
import com.bravonex.baselib.view.IconFontTextView;

public class TextToolBindingImpl extends TextToolBindingBase {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  /**
   * Maps each view ID to its slot in the bindings array. Slot 0 is not listed because it holds the
   * root layout, so the table fills slots 1 through 12 and mapBindings is sized 13.
   */
  private static final SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.base_container, 1);
    sViewsWithIds.put(R.id.btn_cancel, 2);
    sViewsWithIds.put(R.id.btn_confirm, 3);
    sViewsWithIds.put(R.id.edit_text, 4);
    sViewsWithIds.put(R.id.text_tool_bar, 5);
    sViewsWithIds.put(R.id.textRecent, 6);
    sViewsWithIds.put(R.id.text_template, 7);
    sViewsWithIds.put(R.id.btn_left_align, 8);
    sViewsWithIds.put(R.id.btn_center_align, 9);
    sViewsWithIds.put(R.id.btn_right_align, 10);
    sViewsWithIds.put(R.id.bottom_bar, 11);
    sViewsWithIds.put(R.id.mask, 12);
  }

  @NonNull
  private final RelativeLayout rootLayout;

  /**
   * Dirty bits for pending bindings. They start as -1L (all bits set) and are set to 0x1L by
   * invalidateAll.
   */
  private long pendingFlags = -1L;

  public TextToolBindingImpl(@Nullable final DataBindingComponent bindingComponent,
      @NonNull final View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
  }

  private TextToolBindingImpl(final DataBindingComponent bindingComponent, final View root,
      final Object[] bindings) {
    // Each cast index must match sViewsWithIds. For example, R.id.bottom_bar maps to 11, so
    // bindings[11] becomes bottomBar.
    super(bindingComponent, root, 0, (ConstraintLayout) bindings[1], (FrameLayout) bindings[11], (RelativeLayout) bindings[2], (IconFontTextView) bindings[9], (RelativeLayout) bindings[3], (IconFontTextView) bindings[8], (IconFontTextView) bindings[10], (EditTextWithKeyListener) bindings[4], (View) bindings[12], (TextView) bindings[6], (TextView) bindings[7], (ConstraintLayout) bindings[5]);
    this.rootLayout = (RelativeLayout) bindings[0];
    // Clears the root's tag once mapping is done. setRootTag then links this binding to root for
    // later lookup.
    this.rootLayout.setTag(null);
    this.setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    // Marks everything dirty under the lock and then schedules a rebind, which eventually calls
    // executeBindings.
    synchronized(this) {
      pendingFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      // Stays true until executeBindings resets the flags to 0.
      return pendingFlags != 0L;
    }
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      // No expressions need evaluating, so executing bindings only clears the dirty flags.
      this.pendingFlags = 0;
    }
  }

  // The layout declares no variables and observes no fields.
  @Override
  public boolean setVariable(int variableId, Object variable) {
    return true;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Returning false means no field change ever triggers a rebind.
    return false;
  }
}
