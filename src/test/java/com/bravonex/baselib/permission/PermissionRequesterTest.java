package com.bravonex.baselib.permission;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bravonex.baselib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The in-place requester the store screens use: first ask, the retry dialog after a denial, giving up on "don't ask again". */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterTest {
    private final StringBuilder calls = new StringBuilder();

    private final PermissionRequester.PermissionCallback callback = new PermissionRequester.PermissionCallback() {
        @Override
        public void onGranted() {
            calls.append("granted ");
        }

        @Override
        public void onShowRationale() {
            calls.append("rationale ");
        }

        @Override
        public void onDenied() {
            calls.append("denied ");
        }
    };

    private static void answer(AppCompatActivity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void asksThenOffersTheRetryDialogAndGivesUpOnDontAskAgain() {
        Application app = RuntimeEnvironment.getApplication();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PermissionRequester requester = new PermissionRequester(activity, R.string.photo_liated_golaid_erots_noissimrep, (byte) 1);

        requester.requestPermissions(callback, WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        answer(activity, PERMISSION_DENIED);
        assertEquals("rationale ", calls.toString());

        // The dialog's positive button asks the system again; granting ends in onGranted.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        answer(activity, PERMISSION_GRANTED);
        assertEquals("rationale granted ", calls.toString());

        // Denied for good: no new system prompt, straight to onDenied.
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
        requester.requestPermissions(callback, WRITE_EXTERNAL_STORAGE);
        assertEquals("rationale granted denied ", calls.toString());
        assertEquals(before, shadowOf(activity).getLastRequestedPermission());
    }
}
