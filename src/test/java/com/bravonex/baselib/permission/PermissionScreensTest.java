package com.bravonex.baselib.permission;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.bravonex.app.AppStart;
import com.bravonex.baselib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The permission screens, started from the running app: asking, handing the caller's bundle back on grant, and the denial states. */
@RunWith(RobolectricTestRunner.class)
public class PermissionScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private BasePermissionActivity open(Class<? extends BasePermissionActivity> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void answer(Activity screen, int... results) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void storageScreenAsksAndHandsTheCallersBundleBackOnGrant() {
        Activity caller = AppStart.mainPage();
        Bundle bundle = new Bundle();
        bundle.putString("next", "edit");
        StoragePermissionActivity.start(caller, 7, bundle);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);

        BasePermissionActivity screen = open(StoragePermissionActivity.class, started.intent);
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        answer(screen, PERMISSION_GRANTED);

        assertTrue(screen.isFinishing());
        assertEquals(10, shadowOf(screen).getResultCode());
        assertEquals("edit", shadowOf(screen).getResultIntent().getStringExtra("next"));
    }

    @Test
    public void cameraScreenDeniedThenShowsRationaleAndThenSettings() {
        Intent intent = new Intent(app, CameraAndStoragePermissionActivity.class);
        BasePermissionActivity first = open(CameraAndStoragePermissionActivity.class, intent);
        assertArrayEquals(new String[] {CAMERA, WRITE_EXTERNAL_STORAGE},
                shadowOf(first).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        answer(first, PERMISSION_DENIED, PERMISSION_GRANTED);
        assertEquals(11, shadowOf(first).getResultCode());
        assertNull(shadowOf(first).getResultIntent());

        // Asked before and the system may still prompt: the rationale, whose button asks again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        BasePermissionActivity second = open(CameraAndStoragePermissionActivity.class, intent);
        assertEquals(View.VISIBLE, second.rootView.getVisibility());
        assertEquals(app.getString(R.string.photo_liated_egap_deined_aremac_noissimrep), second.contentView.getText().toString());
        second.ctaButton.performClick();
        assertArrayEquals(new String[] {CAMERA}, shadowOf(second).getLastRequestedPermission().requestedPermissions);
        assertEquals(View.GONE, second.rootView.getVisibility());

        // "Don't ask again": the settings state; coming back from settings with the grant succeeds.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        BasePermissionActivity third = open(CameraAndStoragePermissionActivity.class, intent);
        assertEquals(app.getString(R.string.photo_liated_egap_ksa_reven_aremac_noissimrep), third.contentView.getText().toString());
        third.ctaButton.performClick();
        ShadowActivity.IntentForResult settings = shadowOf(third).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        shadowOf(app).grantPermissions(CAMERA);
        shadowOf(third).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(10, shadowOf(third).getResultCode());
    }
}
