/*
 * Concrete binding for the main layout: it finds the views through mapBindings, wraps the two
 * ViewStubs in ViewStubProxy objects and passes everything to MainBinding. mDirtyFlags is set by
 * invalidateAll and cleared by executeBindings, which also forwards the pass to the binding of any
 * stub already inflated, so child bindings run together with this one.
 */
package com.bravonex.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.ViewDataBinding;

import com.bravonex.app.R;

public class MainBindingImpl extends MainBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * For example, R.id.main_splash is slot 4; that ViewStub is wrapped and becomes
     * mainSplashStub.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.view_pager, 1);
        sViewsWithIds.put(R.id.main_titleBar, 2);
        sViewsWithIds.put(R.id.fast_tools_container, 3);
        sViewsWithIds.put(R.id.main_splash, 4);
        sViewsWithIds.put(R.id.cloudlib_loading_stub, 5);
        sViewsWithIds.put(R.id.main_fullscreen_login_guide, 6);
        sViewsWithIds.put(R.id.frag_container, 7);
    }
    // views
    private final FrameLayout rootLayout;

    public MainBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // Eight slots: the root plus the seven ids above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private MainBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots 5 and 4 hold ViewStub views, wrapped in new proxies here before reaching the
        // parent; the remaining slots are cast directly.
        super(bindingComponent, root, 0
            , new androidx.databinding.ViewStubProxy((android.view.ViewStub) bindings[5])
            , (android.widget.FrameLayout) bindings[3]
            , (android.widget.FrameLayout) bindings[7]
            , (android.widget.FrameLayout) bindings[6]
            , new androidx.databinding.ViewStubProxy((android.view.ViewStub) bindings[4])
            , (android.widget.FrameLayout) bindings[2]
            , (com.bravonex.cloudlib.sns.main.MainViewPager) bindings[1]
            );
        // Links each proxy to this binding, which the proxy uses when its stub is inflated; this
        // must follow super, where the proxy fields are assigned.
        this.cloudlibLoadingStub.setContainingBinding(this);
        this.mainSplashStub.setContainingBinding(this);
        // The root FrameLayout at slot 0 is kept privately, apart from the public FrameLayout
        // fields.
        this.rootLayout = (android.widget.FrameLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Runs after every field and proxy link is set, replacing the all-ones initial flag value
        // with 0x1.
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
            // The flag is cleared before the stub bindings run.
            mDirtyFlags = 0;
        }
        // A stub binding exists only after inflation and only if the stub layout produced one, so
        // each is checked for null before its pending bindings are executed.
        if (cloudlibLoadingStub.getBinding() != null) {
            executeBindingsOn(cloudlibLoadingStub.getBinding());
        }
        if (mainSplashStub.getBinding() != null) {
            executeBindingsOn(mainSplashStub.getBinding());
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
