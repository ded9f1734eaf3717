package com.bravonex.baselib.permission;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.bravonex.app.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The storage permission screen, started from the running app: it asks, and on a grant hands the caller's bundle back. */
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
}
