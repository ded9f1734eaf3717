/*
 * Supplies the base permission flow with camera and external-storage write, and binds the texts
 * and button actions for its two visible states. The rationale button runs the system request
 * again, while the settings button opens app details with the request code that the base
 * onActivityResult waits for, which then re-checks both grants. Each state reports an access event
 * with first code 2 when it is bound, and another when its button is clicked.
 */
package com.bravonex.baselib.permission;

import android.Manifest;
import android.view.View;

import com.bravonex.baselib.R;
import com.bravonex.baselib.stat.event.PermissionEvent;

public class CameraAndStoragePermissionActivity extends BasePermissionActivity {

    @Override
    protected String[] getRequiredPermissions() {
        return new String[] {
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };
    }

    @Override
    protected void bindRationaleContent(){
        contentView.setText(R.string.photo_liated_egap_deined_aremac_noissimrep);

        ctaButton.setText(R.string.photo_ntb_egap_liated_noissimrep);
        ctaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionEvent.reportPermissionAccess((byte) 2, (byte) 6);
                requestPermissions();
            }
        });

        PermissionEvent.reportPermissionAccess((byte) 2, (byte) 5);
    }

    @Override
    protected void bindSettingsContent(){
        contentView.setText(R.string.photo_liated_egap_ksa_reven_aremac_noissimrep);

        ctaButton.setText(R.string.photo_ntb_egap_liated_noissimrep);
        ctaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionEvent.reportPermissionAccess((byte) 2, (byte) 8);
                PermissionUtil.openAppSettings(CameraAndStoragePermissionActivity.this, PermissionUtil.REQUEST_CODE_APP_DETAILS_SETTINGS);
            }
        });

        PermissionEvent.reportPermissionAccess((byte) 2, (byte) 7);
    }
}
