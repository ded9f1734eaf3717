/*
 * Concrete binding that locates the six views of the progress layout through mapBindings and hands
 * them to ProgressOverlayBinding. Afterwards, binding is only bookkeeping of mDirtyFlags:
 * invalidateAll sets it and requests a rebind, executeBindings clears it, and hasPendingBindings
 * reports it.
 */
package com.bravonex.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.bravonex.app.R;

public class ProgressOverlayBindingImpl extends ProgressOverlayBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Each id maps to a slot: R.id.face_progress_view is slot 3, so bindings[3] is cast to
     * LottieAnimationView and becomes faceProgressView, the first view argument.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.video_seeking_progress, 1);
        sViewsWithIds.put(R.id.regular_progress, 2);
        sViewsWithIds.put(R.id.face_progress_view, 3);
        sViewsWithIds.put(R.id.loading_text, 4);
        sViewsWithIds.put(R.id.video_saving_tip, 5);
    }

    public ProgressOverlayBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // Six slots: the root plus the five ids above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private ProgressOverlayBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (com.airbnb.lottie.LottieAnimationView) bindings[3]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.widget.TextView) bindings[4]
            , (android.widget.RelativeLayout) bindings[2]
            , (android.widget.TextView) bindings[5]
            , (android.widget.ProgressBar) bindings[1]
            );
        // loadingProgressOverlay already holds bindings[0], so the root's tag is cleared through
        // it before setRootTag stores this binding.
        this.loadingProgressOverlay.setTag(null);
        setRootTag(root);
        // Called last, leaving mDirtyFlags at 0x1 until executeBindings runs.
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
            // 0x1 after invalidateAll, 0 afterwards.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }
    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Only the flag is reset; there are no expressions to evaluate.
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
