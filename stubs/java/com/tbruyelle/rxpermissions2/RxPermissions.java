package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.subjects.AsyncSubject;

/**
 * Stand-in for the RxPermissions library (not served). It asks the system for runtime
 * permissions through a headless fragment of the activity and emits one Permission per name:
 * at once for a permission already held, else when the system answers the request.
 */
public class RxPermissions {
    static final String TAG = "RxPermissionsRequests";
    static final int REQUEST_CODE = 42;

    private final FragmentActivity activity;

    public RxPermissions(@NonNull FragmentActivity activity) {
        this.activity = activity;
    }

    /** Requests the permissions when subscribed; emits their results in the given order, then completes. */
    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.defer(() -> request(permissions));
    }

    private Observable<Permission> request(String[] permissions) {
        RequestFragment fragment = requestFragment();
        List<Observable<Permission>> results = new ArrayList<>();
        List<String> asked = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                results.add(Observable.just(new Permission(permission, true, false)));
                continue;
            }
            AsyncSubject<Permission> pending = fragment.pending.get(permission);
            if (pending == null) {
                pending = AsyncSubject.create();
                fragment.pending.put(permission, pending);
                asked.add(permission);
            }
            results.add(pending);
        }
        if (!asked.isEmpty()) {
            fragment.requestPermissions(asked.toArray(new String[0]), REQUEST_CODE);
        }
        return Observable.concat(results);
    }

    private RequestFragment requestFragment() {
        FragmentManager manager = activity.getSupportFragmentManager();
        RequestFragment fragment = (RequestFragment) manager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RequestFragment();
            manager.beginTransaction().add(fragment, TAG).commitNow();
        }
        return fragment;
    }

    /** Headless fragment that receives the system's answer and completes the pending results. */
    public static class RequestFragment extends Fragment {
        final Map<String, AsyncSubject<Permission>> pending = new HashMap<>();

        public RequestFragment() {
            setRetainInstance(true);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                               @NonNull int[] grantResults) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            for (int i = 0; i < permissions.length; i++) {
                boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                complete(permissions[i], granted);
            }
            // An interrupted request comes back empty: what was asked counts as denied.
            if (permissions.length == 0) {
                for (String permission : new ArrayList<>(pending.keySet())) {
                    complete(permission, false);
                }
            }
        }

        private void complete(String permission, boolean granted) {
            AsyncSubject<Permission> subject = pending.remove(permission);
            if (subject != null) {
                subject.onNext(new Permission(permission, granted,
                        !granted && shouldShowRequestPermissionRationale(permission)));
                subject.onComplete();
            }
        }
    }
}
