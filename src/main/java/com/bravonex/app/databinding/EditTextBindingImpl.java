/*
 * Concrete binding that finds the seven views of the text-entry layout through mapBindings and
 * passes them to EditTextBinding. Afterwards, binding reduces to mDirtyFlags: invalidateAll sets
 * it and requests a rebind, executeBindings clears it, and hasPendingBindings reports whether it
 * is set.
 */
package com.bravonex.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.bravonex.app.R;

public class EditTextBindingImpl extends EditTextBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * For example, R.id.edit_text is slot 3, so bindings[3] is cast to ClearEditText and becomes
     * editText.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.btn_cancel, 1);
        sViewsWithIds.put(R.id.btn_cancel_img, 2);
        sViewsWithIds.put(R.id.edit_text, 3);
        sViewsWithIds.put(R.id.edit_text_fg, 4);
        sViewsWithIds.put(R.id.btn_confirm, 5);
        sViewsWithIds.put(R.id.btn_confirm_img, 6);
    }

    public EditTextBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // Seven slots: the root plus the six ids above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private EditTextBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The casts follow the parent's parameter order, not slot order: btnConfirm is slot 5 but
        // the third argument, and slot 0 lands in rootLayout.
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[1]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.FrameLayout) bindings[5]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.LinearLayout) bindings[0]
            , (com.bravonex.baselib.view.ClearEditText) bindings[3]
            , (android.widget.TextView) bindings[4]
            );
        // There is no separate root field here, because the inherited rootLayout already holds
        // bindings[0]; its tag is cleared before setRootTag stores this binding.
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Called after all fields are set; leaves mDirtyFlags at 0x1 until the first
        // executeBindings.
        invalidateAll();
    }


    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // 0x1 after invalidateAll, 0 once executeBindings has run.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }
    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Only the flag is reset; no expressions exist to evaluate.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;

    // The layout declares no variables and observes no fields.
    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Any id and value are accepted and ignored.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
