/*
 * Screen that hosts StoreManagerFragment, which finishes the screen through its exit listener.
 * Callers start it plainly or for a result. The is_from_main_page extra is kept and reported by
 * hasBackFlag.
 */
package com.bravonex.app.store.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bravonex.app.R;

public class StoreManagerActivity extends GPPayActivity {
    StoreManagerFragment managerFragment = null;
    private boolean isFromMainPage = false;

    /**
     * A null activity is ignored. No extra is set, so hasBackFlag then reports true.
     */
    public static void start(Activity activity) {
        if(activity == null) {
            return;
        }

        Intent i = new Intent();
        i.setClass(activity, StoreManagerActivity.class);
        activity.startActivity(i);
    }

    /**
     * Passes the caller's isFromMainPage as the is_from_main_page extra.
     */
    public static void startForResult(Activity activity, boolean isFromMainPage, int requestCode) {
        if(activity == null) {
            return;
        }

        Intent i = new Intent();
        i.putExtra("is_from_main_page", isFromMainPage);
        i.setClass(activity, StoreManagerActivity.class);
        activity.startActivityForResult(i, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photo_tuoyal_reganam_erots_ytivitca);

        // Defaults to true when the extra is absent, as it is when the screen is opened through
        // start.
        isFromMainPage = getIntent().getBooleanExtra("is_from_main_page", true);

        // The fragment is added once per activity instance, in place of one the system restored
        // after a screen turn. It is tagged "StoreManagerFragment" in the container.
        if (managerFragment == null) {
            // The fragment's exit listener finishes this activity.
            managerFragment = StoreManagerFragment.newInstance(new StoreManagerFragment.ExitListener() {
                @Override
                public void onExit() {
                    finish();
                }
            });
            getSupportFragmentManager().beginTransaction().replace(R.id.manager_container, managerFragment, "StoreManagerFragment").commit();
        }
    }

    /**
     * Reports the is_from_main_page value read in onCreate.
     */
    public boolean hasBackFlag() {
        return isFromMainPage;
    }
}
