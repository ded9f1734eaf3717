/*
 * Runs a full-screen permission flow whose permission list and texts come from a subclass, and
 * finishes with result code 10 when all are granted or 11 otherwise. onCreate snapshots each
 * permission's grant state and then takes one of three paths: ask the system now, show a rationale
 * state, or show a settings state, the last two with content and button actions bound by the
 * subclass. requestPermissions counts one system result per permission and finishes once all have
 * arrived, while a return from app settings is re-checked in onActivityResult. Grant outcomes are
 * also reported as PermissionEvent codes.
 */
package com.bravonex.baselib.permission;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravonex.baselib.R;
import com.bravonex.baselib.stat.event.PermissionEvent;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public abstract class BasePermissionActivity extends AppCompatActivity {

    /**
     * Found in initViews, which onCreate calls before either bind method runs, so subclasses can
     * use them from bindRationaleContent and bindSettingsContent.
     */
    protected View rootView;
    protected TextView contentView;
    protected TextView ctaButton;
    protected View closeButton;

    private String[] permissions;
    private RxPermissions mRxPermissions;
    private Bundle extras;
    /**
     * Grant state of each permission as it stood in onCreate, filled only on API 23 and up, so
     * below that handlePermissionResult reports nothing; it keeps a permission already held from
     * reporting request and granted events.
     */
    private androidx.collection.ArrayMap<String, Boolean> permissionGrantedMap = new androidx.collection.ArrayMap<>();

    /**
     * The base class makes the views visible right after calling these, so a subclass only sets
     * texts and click actions.
     */
    protected abstract void bindRationaleContent();
    protected abstract void bindSettingsContent();
    /**
     * Read once in onCreate; a null or empty array makes requestPermissions finish without setting
     * a result code.
     */
    protected abstract String[] getRequiredPermissions();

    /**
     * Progress of the current system request: resultCount counts results received and allGranted
     * ANDs their granted flags; requestPermissions resets allGranted, and the last result resets
     * resultCount.
     */
    private int resultCount = 0;
    private boolean allGranted = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.photo_snoissimrep_ytivitca);

        mRxPermissions = new RxPermissions(this);
        permissions = getRequiredPermissions();

        for (String permission : permissions) {
            if (PermissionUtil.isRuntimePermissionSupported()) {
                permissionGrantedMap.put(permission, checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
            }
        }

        // Kept so returnSuccess can hand the launching extras back to the caller.
        extras = getIntent().getExtras();
        initViews();

        // The order matters. A first-time request goes straight to the system dialog. Only a
        // repeat request can reach the rationale or settings state, because shouldShowRationale
        // skips permissions that are still on their first request. A screen turned while the system
        // dialog is up asks again, and gets the pending answer from the retained request.
        if((savedInstanceState != null && savedInstanceState.getBoolean("requesting")) || shouldRequestPermissions()) {
            requestPermissions();
        } else if(shouldShowRationale()){
            showRationaleState();
        } else {
            // Below API 23 or with an empty list, shouldRequestPermissions and shouldShowRationale
            // both return false, so this settings state is what appears.
            showSettingsState();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The rationale and settings states make rootView visible, so at save time GONE means
        // requestPermissions hid it for the system prompt; a finishing activity saves false so a
        // rebuilt one does not ask again.
        outState.putBoolean("requesting", rootView.getVisibility() != View.VISIBLE && !isFinishing()); // the system dialog is up
    }

    protected void initViews() {
        rootView = findViewById(R.id.rootView);
        // Stays hidden when onCreate goes straight to the system request.
        hideRootView();

        contentView = (TextView) findViewById(R.id.content);
        ctaButton = (TextView) findViewById(R.id.cta_btn);

        closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(v -> {
            onCloseClicked(v);
        });
    }

    /**
     * Closing sets no result code, so the caller receives neither 10 nor 11.
     */
    private void onCloseClicked(View button) {
        finish();
    }

    private void showRationaleState(){
        bindRationaleContent();

        rootView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.VISIBLE);
        ctaButton.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the same views as the rationale state; only the content and button action bound by the
     * subclass differ.
     */
    private void showSettingsState(){
        bindSettingsContent();

        rootView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.VISIBLE);
        ctaButton.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
    }


    private void hideRootView(){
        rootView.setVisibility(View.GONE);
    }

    /**
     * True below API 23 or with no permissions; otherwise true only if every permission is now
     * granted, and the non-short-circuit & checks each one.
     */
    private boolean areAllGranted(){

        if(!PermissionUtil.isRuntimePermissionSupported()){
            return true;
        }

        if(hasNoPermissions()){
            return true;
        }

        boolean allGranted = true;

        for (String permission : permissions){
            allGranted = allGranted & (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        }

        return allGranted;
    }

    /**
     * True when every permission not yet granted is still on its first request. Example: CAMERA
     * granted and storage denied but never asked gives true; storage denied after an earlier
     * request gives false. With everything granted the loop changes nothing and it returns true,
     * so onCreate goes straight to the request.
     */
    private boolean shouldRequestPermissions(){
        if(!PermissionUtil.isRuntimePermissionSupported()){
            return false;
        }

        if(hasNoPermissions()){
            return false;
        }

        boolean shouldRequest = true;

        for (String permission : permissions){
            if(checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                shouldRequest = shouldRequest & PermissionUtil.isFirstRequest(permission);
            }
        }
        return shouldRequest;
    }

    /**
     * ANDs the system rationale flag over permissions that are denied and were asked before;
     * others do not count, so it returns true when none qualify. Example: storage denied once,
     * flag true, gives true and the rationale state; denied with don't-ask-again, flag false,
     * gives false and the settings state.
     */
    private boolean shouldShowRationale(){
        if(!PermissionUtil.isRuntimePermissionSupported()){
            return false;
        }

        if(hasNoPermissions()){
            return false;
        }

        boolean shouldShowRationale = true;
        for (String permission : permissions){
            boolean isDeniedPermission = checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
            boolean isFirstRequest = PermissionUtil.isFirstRequest(permission);

            if(isDeniedPermission && !isFirstRequest) {
                shouldShowRationale = shouldShowRationale & shouldShowRequestPermissionRationale(permission);
            }
        }
        return shouldShowRationale;
    }

    @SuppressLint("CheckResult")
    protected void requestPermissions(){

        if(hasNoPermissions()){
            finish();
            return;
        }

        // Marked before the prompt, so the next visit treats these as repeat requests and can
        // reach the rationale or settings state.
        for (String permission : permissions){
            if(PermissionUtil.isFirstRequest(permission)) {
                PermissionUtil.markRequested(permission);
            }
        }

        // Reset so a retry from the rationale button does not carry a denial from the previous
        // round.
        allGranted = true;

        // Hiding the root view also tells onSaveInstanceState that a request is running.
        hideRootView();

        // requestEach emits one Permission per requested name; the count in handleResult compares
        // against permissions.length to know when all have arrived.
        mRxPermissions.requestEach(permissions).subscribe(new Observer() {
            @Override
            public void onSubscribe(Disposable disposable) {

            }

            @Override
            public void onNext(Object o) {
                if (isDestroyed()) {
                    return; // turned under the prompt: the rebuilt screen, asking again, takes the answer
                }
                handleResult((Permission) o);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }

            public void handleResult(Permission permission) {
                if(permission == null){
                    return;
                }

                if(permission.granted) {
                    allGranted = allGranted & true;
                } else{
                    allGranted = allGranted & false;
                }
                resultCount++;
                if(resultCount == permissions.length){
                    //All of permission request result receive
                    resultCount = 0;
                    // finish() only schedules the close, so handlePermissionResult below still
                    // runs for this last permission.
                    finishWithResult();
                }

                handlePermissionResult(permission);
            }
        });
    }

    /**
     * With the onCreate snapshot, a permission not held then reports a request event followed by
     * granted or denied; one already held reports only a denial if the system returned one.
     */
    private void handlePermissionResult(Permission permission) {
        if (!permissionGrantedMap.containsKey(permission.name)) {
            return;
        }

        boolean hasPermission = permissionGrantedMap.get(permission.name);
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

    private void finishWithResult(){
        if(allGranted) {
            returnSuccess();
        } else {
            returnDenied();
        }
    }

    /**
     * Only the app-details return is handled; its resultCode is ignored and the grants are read
     * again instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == PermissionUtil.REQUEST_CODE_APP_DETAILS_SETTINGS){
            if(areAllGranted()){
                returnSuccess();
            } else {
                returnDenied();
            }
        }
    }

    /**
     * Result 10 carries the launching extras back when there were any.
     */
    protected void returnSuccess(){
        if(extras != null) {
            Intent intent = new Intent();
            intent.putExtras(extras);
            setResult(10, intent);
        }else{
            setResult(10);
        }
        finish();

    }

    /**
     * Result 11 carries no data.
     */
    protected void returnDenied(){
        setResult(11);
        finish();
    }

    private boolean hasNoPermissions(){
        return permissions == null || permissions.length == 0;
    }

    @Override
    public void finish() {
        super.finish();
        //in order to close this activity immediately, without a transition animation.
        overridePendingTransition(0, 0);
    }
}
