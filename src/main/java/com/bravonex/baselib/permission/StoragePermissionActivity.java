/*
 * Runs the base permission flow for external-storage write alone and gives callers two ways to
 * start it. The caller gets result code 10 or 11 in onActivityResult under its own request code,
 * and the bundle variant gets the same extras back on success. The rationale button asks the
 * system again, the settings button opens app details for the base class to re-check on return,
 * and each state reports an access event with first code 1 when bound and when clicked.
 */
package com.bravonex.baselib.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bravonex.baselib.R;
import com.bravonex.baselib.stat.event.PermissionEvent;

public class StoragePermissionActivity extends BasePermissionActivity {

    /**
     * Both start methods do nothing for a null activity.
     */
    public static void start(Activity activity, int requestCode) {
        if (activity == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setClass(activity, StoragePermissionActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void start(Activity activity, int requestCode, Bundle bundle) {
        if (activity == null) {
            return;
        }

        Intent intent = new Intent();
        // These extras become the base class's extras and are copied into the success result.
        intent.putExtras(bundle);
        intent.setClass(activity, StoragePermissionActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected String[] getRequiredPermissions() {
        return new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };
    }

    @Override
    protected void bindRationaleContent() {
        contentView.setText(R.string.photo_liated_egap_deined_egaorts_noissimrep);

        ctaButton.setText(R.string.photo_ntb_egap_liated_noissimrep);
        ctaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionEvent.reportPermissionAccess((byte) 1, (byte) 6);
                requestPermissions();
            }
        });

        PermissionEvent.reportPermissionAccess((byte) 1, (byte) 5);
    }

    @Override
    protected void bindSettingsContent(){
        contentView.setText(R.string.photo_liated_egap_ksa_reven_egaorts_noissimrep);

        ctaButton.setText(R.string.photo_ntb_egap_liated_noissimrep);
        ctaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionEvent.reportPermissionAccess((byte) 1, (byte) 8);
                PermissionUtil.openAppSettings(StoragePermissionActivity.this, PermissionUtil.REQUEST_CODE_APP_DETAILS_SETTINGS);
            }
        });

        PermissionEvent.reportPermissionAccess((byte) 1, (byte) 7);
    }
}
