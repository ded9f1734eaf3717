/*
 * Concrete binding for the panel: it locates the views through mapBindings and passes them to the
 * parent constructor. sViewsWithIds gives each view id a slot in the bindings array, slot 0 being
 * the root. With no variables, binding is only bookkeeping of mDirtyFlags: invalidateAll marks it
 * dirty and requests a rebind, executeBindings clears it, and hasPendingBindings reports which of
 * the two came last.
 */
package com.bravonex.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.bravonex.app.R;

public class BgmPanelBindingImpl extends BgmPanelBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Each id maps to a slot: R.id.bgm_seek_bar_layout is slot 5, so bindings[5] becomes
     * bgmSeekBarLayout, the first view argument of the parent constructor.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.selected_bgm_name_layout, 1);
        sViewsWithIds.put(R.id.selected_bgm_name, 2);
        sViewsWithIds.put(R.id.remove_bgm_botton, 3);
        sViewsWithIds.put(R.id.bgm_time_text, 4);
        sViewsWithIds.put(R.id.bgm_seek_bar_layout, 5);
        sViewsWithIds.put(R.id.bgm_seek_step_back, 6);
        sViewsWithIds.put(R.id.bgm_time_seek_bar, 7);
        sViewsWithIds.put(R.id.bgm_seek_step_forward, 8);
    }
    // views
    private final ConstraintLayout rootLayout;

    public BgmPanelBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // Nine slots, one for the root plus the eight ids above; the count must grow if an id is
        // added.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private BgmPanelBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[5]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[6]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[8]
            , (android.widget.SeekBar) bindings[7]
            , (android.widget.TextView) bindings[4]
            , (com.bravonex.baselib.view.IconFontTextView) bindings[3]
            , (android.widget.TextView) bindings[2]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            );
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // The root's tag is cleared before setRootTag stores this binding on root, so the view can
        // later be mapped back to its binding.
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Runs last, after every field is set, so the requested rebind sees a complete binding; it
        // replaces the all-ones initial value of mDirtyFlags with 0x1.
        invalidateAll();
    }


    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        // requestRebind schedules a later pass that ends in executeBindings instead of running it
        // now.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True from construction until executeBindings runs: 0x1 after invalidateAll, 0
            // afterwards.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }
    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Only the flag is cleared, since there are no expressions to evaluate.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;

    // The layout declares no variables and observes no fields.
    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Any id and value are accepted and ignored; nothing is stored.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
