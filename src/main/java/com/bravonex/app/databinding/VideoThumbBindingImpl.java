/*
 * Concrete binding for a layout with a RelativeLayout root and one ImageView: mapBindings finds
 * both, the image goes to VideoThumbBinding and the root stays private. Afterwards, binding is
 * only bookkeeping of mDirtyFlags: invalidateAll sets it and requests a rebind, executeBindings
 * clears it.
 */
package com.bravonex.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.databinding.ViewDataBinding;

import com.bravonex.app.R;

public class VideoThumbBindingImpl extends VideoThumbBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * R.id.video_thum is slot 1, so bindings[1] becomes videoThum.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.video_thum, 1);
    }
    // views
    private final RelativeLayout rootLayout;

    public VideoThumbBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // Two slots: the root at 0 and the image at 1.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private VideoThumbBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[1]
            );
        // The root's tag is cleared before setRootTag stores this binding on it, so the view maps
        // back to this binding.
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Called last, replacing the all-ones initial flag value with 0x1.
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
            // True until executeBindings resets the flag to 0.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }
    @Override
    protected void executeBindings() {
        synchronized(this) {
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
