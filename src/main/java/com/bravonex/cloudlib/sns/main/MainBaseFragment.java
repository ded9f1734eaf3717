package com.bravonex.cloudlib.sns.main;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bravonex.app.MainPageActivity;

/**
 * A page of the main page's pager. The page reaches the main page through its controller and
 * tells it whether it used a back press.
 */
public abstract class MainBaseFragment extends Fragment {
    /** True when this page consumed the back press, so the main page does not close. */
    public abstract boolean isBackHandled();

    /** The main page hosting this page, or null while the page is not attached to it. */
    public MainPageActivity getMainPageController() {
        FragmentActivity activity = getActivity();
        return activity instanceof MainPageActivity ? (MainPageActivity) activity : null;
    }
}
