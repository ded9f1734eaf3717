/*
 * A binding with no variables or observed fields: it ties itself to the root view and never has
 * work pending.
 */
package com.bravonex.baselib.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of the title-bar layout (photo_rab_eltit_tnemgarf), as the data-binding compiler makes it
 * for a layout with no variables.
 */
public class LayoutBinding extends ViewDataBinding {
    public LayoutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        root.setTag(null);
        // setRootTag stores this binding on the root, so the binding can later be found from the
        // view; the line before clears any tag set by layout inflation.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
