package com.bravonex.baselib.common;

/**
 * Base of fragments that pages show one at a time (ViewPager): onVisible tells them when the user
 * sees them or stops seeing them, and isFirstLoad stays true until they were first seen.
 */
public abstract class AbstractFragment extends CommonBaseFragment {
    private boolean firstLoad = true;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        boolean changed = isVisibleToUser != getUserVisibleHint();
        super.setUserVisibleHint(isVisibleToUser);
        if (changed) {
            onVisible(isVisibleToUser);
            if (isVisibleToUser) {
                firstLoad = false;
            }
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
