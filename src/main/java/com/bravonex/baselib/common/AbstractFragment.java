package com.bravonex.baselib.common;

import android.os.Bundle;
import android.view.View;

/**
 * Base of fragments that pages show one at a time (ViewPager): onVisible tells them when the user
 * sees them or stops seeing them, and isFirstLoad stays true until they were first seen. A page
 * made visible before its view exists is told so once its view is created.
 */
public abstract class AbstractFragment extends CommonBaseFragment {
    private boolean firstLoad = true;
    private boolean visibleBeforeView;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        boolean changed = isVisibleToUser != getUserVisibleHint();
        super.setUserVisibleHint(isVisibleToUser);
        if (changed) {
            if (getView() == null) {
                visibleBeforeView = isVisibleToUser;
                return;
            }
            dispatchVisible(isVisibleToUser);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (visibleBeforeView && getUserVisibleHint()) {
            visibleBeforeView = false;
            dispatchVisible(true);
        }
    }

    private void dispatchVisible(boolean visible) {
        onVisible(visible);
        if (visible) {
            firstLoad = false;
        }
    }

    /** True until the fragment was first shown. */
    protected boolean isFirstLoad() {
        return firstLoad;
    }

    /** The user now sees the fragment (true) or no longer does (false). */
    protected void onVisible(boolean visible) {
    }
}
