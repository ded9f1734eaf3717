/*
 * Static helpers behind the permission flows. A per-permission first-request flag lives in
 * AppPrefs under a key built from the permission name, reading true until markRequested writes
 * false. openAppSettings starts the system app-details screen for this package from an Activity or
 * a Fragment, and retries with an explicit Settings component if the implicit intent finds no
 * handler. Also provides a Fragment dialog that leads to settings, the API 23 check and a fixed
 * permission list.
 */
package com.bravonex.baselib.permission;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bravonex.baselib.R;
import com.bravonex.baselib.config.CrashReporter;
import com.bravonex.baselib.prefs.AppPrefs;
import com.bravonex.baselib.stat.event.PermissionEvent;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PermissionUtil {

    /**
     * The request code that BasePermissionActivity.onActivityResult matches to re-check grants
     * after a settings visit.
     */
    public static final int REQUEST_CODE_APP_DETAILS_SETTINGS = 20480;

    public static boolean hasStoragePermission(Context context) {
        // A null context gives false instead of a check.
        return context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void openAppSettings(Activity activity, int requestCode) {
        if (activity == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI is built from the running package, so the screen opens for this app.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));

        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            try{
                activity.startActivityForResult(createAppSettingsIntent()
                        .setData(Uri.fromParts("package", activity.getPackageName(), null)), requestCode);
            } catch (Exception ex){
                CrashReporter.reportException(ex);
            }
        }
    }

    // Fallback that targets the system Settings app's app-details screen explicitly.
    private static Intent createAppSettingsIntent() {
        ComponentName componentName = new ComponentName(
                "com.android.settings",
                "com.android.settings.applications.InstalledAppDetails");
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // This package URI is a placeholder; openAppSettings replaces it with the running package name.
        intent.setData(Uri.parse("package:com.example.snapstudio"));
        intent.setComponent(componentName);

        return intent;
    }

    /**
     * Same steps as the Activity version, but the result goes to the fragment's onActivityResult;
     * getContext needs the fragment to be attached.
     */
    public static void openAppSettings(Fragment fragment, int requestCode) {
        if (fragment == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", fragment.getContext().getPackageName(), null));

        try {
            fragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            try{
                fragment.startActivityForResult(createAppSettingsIntent()
                        .setData(Uri.fromParts("package", fragment.getContext().getPackageName(), null)), requestCode);
            } catch (Exception ex){
                CrashReporter.reportException(ex);
            }
        }
    }

    /**
     * The negative button opens settings with request code 1003 and the positive one only
     * dismisses; each click reports an event with first code 1.
     */
    public static void showSettingsDialog(Fragment fragment) {
        if (fragment == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setMessage(R.string.photo_liated_golaid_erots_noissimrep) /*setView(..) if arg is a View*/;

        builder.setNegativeButton(R.string.photo_gnittes_golaid_enohpcim_noissimrep, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                PermissionEvent.reportPermissionAccess((byte) 1, (byte) 9);
                openAppSettings(fragment, 1003);
            }
        });

        // if this button is clicked, report it and close the dialog box
        builder.setPositiveButton(R.string.photo_ko_golaid_enohpcim_noissimrep,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        PermissionEvent.reportPermissionAccess((byte) 1, (byte) 10);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });

        builder.show();
    }


    /**
     * Runtime permissions exist from API 23; the callers skip checks and requests below it.
     */
    public static boolean isRuntimePermissionSupported(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }



    /**
     * One preference key per permission name, so each permission's flag is separate.
     */
    private static String firstRequestKey(String permission){
        return "permission_is_first_request_"+permission;
    }

    public static boolean isFirstRequest(String permission){
        String marker = firstRequestKey(permission);
        // Defaults to true when the key was never written; nothing in this class sets it back to
        // true.
        return AppPrefs.getInstance().getBoolean(marker, true);
    }

    public static void markRequested(String permission){
        String marker = firstRequestKey(permission);
        AppPrefs.getInstance().putBoolean(marker, false);
    }


    /**
     * Fixed list of three permissions; because it is unmodifiable, add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<String> requiredPermissions = Collections.unmodifiableList(Arrays.asList(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
    ));

}
