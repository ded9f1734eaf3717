package com.bravonex.baselib.common;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base of the app's fragments. isFragmentGone tells callbacks that arrive late (downloads, loads,
 * animations) that the fragment no longer has a live activity to work on.
 */
public class CommonBaseFragment extends Fragment {

    /** True when the fragment is not added, is being removed, or its activity is gone or finishing. */
    public boolean isFragmentGone() {
        FragmentActivity activity = getActivity();
        return activity == null || activity.isFinishing() || !isAdded() || isRemoving() || isDetached();
    }

    /** Asked first when the user goes back; true when the fragment handled it. */
    public boolean onCancel() {
        return false;
    }

    /** True when the fragment has no activity or its activity is finishing or destroyed. */
    public boolean isActivityDestroyed() {
        FragmentActivity activity = getActivity();
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /** Handles the back key for the screen; false leaves it to the screen. */
    public boolean onBackPressed() {
        return false;
    }
}
