/*
 * Asks for a set of runtime permissions from a host FragmentActivity and reports the outcome
 * through PermissionCallback instead of finishing a screen. requestPermissions snapshots current
 * grants and decides whether the system may be asked; requestAndObserve then counts one result per
 * permission before calling onGranted, onShowRationale with a retry dialog, or onDenied. The
 * callback, the permissions, grantedMap and the two counters belong to the latest call, so a new
 * call replaces them. Each result is also reported as a PermissionEvent, and the dialog's events
 * carry the pageId given to the constructor.
 */
package com.bravonex.baselib.permission;

import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.bravonex.baselib.R;
import com.bravonex.baselib.config.CrashReporter;
import com.bravonex.baselib.stat.event.PermissionEvent;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class PermissionRequester {

    public interface PermissionCallback {
        void onGranted();
        void onShowRationale();
        void onDenied();
    }

    private RxPermissions rxPermissions;
    private FragmentActivity activity;
    private String[] permissions;
    private PermissionCallback callback;

    /**
     * Progress of one system request; both are reset once every result has arrived.
     */
    private int pendingCount = 0;
    private boolean allGrantedSoFar = true;
    /**
     * Grant state of each permission before the current request, filled by requestPermissions and
     * read by handleResult.
     */
    private androidx.collection.ArrayMap<String, Boolean> grantedMap = new androidx.collection.ArrayMap<>();
    private String title = "";
    private byte pageId;

    /**
     * title becomes the message of the dialog built by showSettingsDialog.
     */
    public PermissionRequester(FragmentActivity activity, @StringRes int titleResId, byte pageId) {
        this.activity = activity;
        this.rxPermissions = new RxPermissions(activity);
        this.title = this.activity.getString(titleResId);
        this.pageId = pageId;
    }

    public void requestPermissions(PermissionCallback callback, String... permissions){
        // Below API 23 or with no permissions it returns without calling back, so the caller hears
        // nothing.
        if(!PermissionUtil.isRuntimePermissionSupported()){
            return;
        }

        if(!hasPermissions(permissions)){
            return;
        }

        this.callback = callback;
        this.permissions = permissions;

        grantedMap.clear();
        for (String permission : permissions) {
            grantedMap.put(permission, activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        }

        // checkAllFirstRequest returns true when every permission is on its first request, and
        // it marks them all as requested. A first-time request therefore always goes to the
        // system.
        if(checkAllFirstRequest(permissions)){
            requestAndObserve(callback, permissions);
        }
        else if(shouldShowRationale(permissions)){
            // Past the first request, the system is asked again only while it would still show its
            // rationale. Example: CAMERA denied once gives a new prompt; CAMERA denied with
            // don't-ask-again skips to onDenied.
            requestAndObserve(callback, permissions);
        }
        else{

            // Reached without any system prompt, so onDenied fires at once.
            if(callback != null) {
                callback.onDenied();
            }
        }
    }

    /**
     * Same rule as in BasePermissionActivity, with a side effect: a permission still on its first
     * request is marked requested here, so on the next call it counts toward the result. Returns
     * true when no permission is both denied and already asked.
     */
    private boolean shouldShowRationale(String[] permissions){

        if(!PermissionUtil.isRuntimePermissionSupported()){
            return false;
        }

        boolean shouldShowRationale = true;
        for (String permission : permissions){
            boolean isDeniedPermission = activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
            boolean isFirstRequest = PermissionUtil.isFirstRequest(permission);
            if(isFirstRequest) {
                PermissionUtil.markRequested(permission);
            }

            if(isDeniedPermission && !isFirstRequest) {
                shouldShowRationale = shouldShowRationale & activity.shouldShowRequestPermissionRationale(permission);
            }
        }
        return shouldShowRationale;
    }

    private Disposable requestAndObserve(PermissionCallback callback, String[] permissions) {
        try {
            // One Permission arrives per requested name; permissions inside refers to this call's
            // array.
            return rxPermissions.requestEach(permissions).subscribe(new Consumer<Object>() {
                @Override
                public void accept(Object o) throws Exception {
                    handleResult((Permission) o);
                }

                public void handleResult(Permission permission){
                    if(permission.granted) {
                        allGrantedSoFar = allGrantedSoFar & true;
                    } else{
                        allGrantedSoFar = allGrantedSoFar & false;
                    }
                    pendingCount++;
                    // react once every requested permission has reported its result
                    if(pendingCount == permissions.length){
                        // With no callback, resets both counters and records the result before
                        // returning.
                        if (callback == null) {
                            pendingCount = 0;
                            allGrantedSoFar = true;
                            PermissionRequester.this.handleResult(permission);
                            return;
                        }
                        // After a denial, shouldShowRationale runs again with the fresh system
                        // flags. If every denied permission may still be asked, onShowRationale
                        // runs and the dialog offers a retry; if any is set to don't-ask-again,
                        // onDenied runs.
                        if (allGrantedSoFar) {
                            callback.onGranted();
                        }
                        else if(shouldShowRationale(permissions)) {
                            callback.onShowRationale();
                            showSettingsDialog();
                        }
                        else {
                            callback.onDenied();
                        }
                        // Reset so the next request counts from zero.
                        pendingCount = 0;
                        allGrantedSoFar = true;
                    }

                    // Runs for every result, the last one included, after the callback.
                    PermissionRequester.this.handleResult(permission);
                }
            }, new Consumer<Object>() {
                @Override
                public void accept(Object o) throws Exception {
                    handleError((Throwable) o);
                }

                public void handleError(Throwable error) throws Exception{

                }
            });
        } catch (Exception e) {
            CrashReporter.reportException(e);
        }

        // Reached only when subscribe threw; the exception was reported above and the callback is
        // never called.
        return null;
    }

    /**
     * Same event logic as BasePermissionActivity.handlePermissionResult, keyed on grantedMap; a
     * name missing from the map reports nothing.
     */
    private void handleResult(Permission permission) {
        if (!grantedMap.containsKey(permission.name)) {
            return;
        }

        boolean hasPermission = grantedMap.get(permission.name);
        if (!hasPermission) {
            //A permission request event
            PermissionEvent.reportPermission(permission.name, (byte) 1);
        }

        if (permission.granted) {
            if (!hasPermission) {
                //B permission granted
                PermissionEvent.reportPermission(permission.name, (byte) 3);
            }
        } else {
            //C permission deny
            PermissionEvent.reportPermission(permission.name, (byte) 2);
            if (!permission.shouldShowRequestPermissionRationale) {
                //D permission denied, never prompt again
                PermissionEvent.reportPermission(permission.name, (byte) 4);
            }
        }

    }

    /**
     * All-or-nothing: marks the permissions only when every one is on its first request. Example:
     * CAMERA never asked and storage asked before gives false and marks nothing here;
     * shouldShowRationale, called next, then marks CAMERA.
     */
    public boolean checkAllFirstRequest(String[] permissions){
        boolean allStillFirstTimeRequest = true;
        for (String permission : permissions){
            allStillFirstTimeRequest = allStillFirstTimeRequest & PermissionUtil.isFirstRequest(permission);
        }

        if(allStillFirstTimeRequest){
            for (String permission : permissions){
                PermissionUtil.markRequested(permission);
            }
        }

        return allStillFirstTimeRequest;
    }

    /**
     * The positive button re-runs requestPermissions with the stored callback and permissions, so
     * the first-request and rationale checks apply again; the negative button only reports. Both
     * events carry pageId.
     */
    private void showSettingsDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setMessage(title) /*setView(..) if arg is a View*/;
        builder.setPositiveButton(R.string.photo_tnarg_tnih_noissimrep, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(callback != null && hasPermissions(permissions)) {
                    requestPermissions(callback, permissions);
                }
                PermissionEvent.reportPermissionAccess(pageId, (byte) 11);
            }
        });
        builder.setNegativeButton(R.string.photo_retal_tnih_noissimrep, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PermissionEvent.reportPermissionAccess(pageId, (byte) 12);
            }
        });
        builder.show();
    }

    private boolean hasPermissions(String[] permissions) {
        return permissions != null && permissions.length > 0;
    }

}
