/*
 * Sets up a Firebase Remote Config instance with local defaults from an XML resource, starts a
 * fetch, and exposes long values. The fetch runs from the constructor, so creating the shared
 * instance triggers it. Fetched values are activated only when the fetch succeeds; until then
 * getLong reads the defaults or values activated earlier.
 */
package com.bravonex.baselib.config;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.bravonex.baselib.R;

public class RemoteConfigManager {

    public static RemoteConfigManager getInstance() {
        return RemoteConfigManager.InstanceHolder.INSTANCE;
    }

    private FirebaseRemoteConfig remoteConfig;

    public RemoteConfigManager() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setConfigSettings(
                new FirebaseRemoteConfigSettings.Builder()
                        .setDeveloperModeEnabled(false) // set debug
                        .build()
        );
        remoteConfig.setDefaults(R.xml.photo_stluafed_gifnoc_etomer);
        fetchConfig();
    }

    private void fetchConfig() {
        // set cache 1 hour
        long cacheExpiration = 3600;
        // if developer mode is enabled
        if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            // set cache 0s
            cacheExpiration = 0;
        }

        remoteConfig.fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    // Activation makes the fetched values visible to getLong; a failed fetch
                    // leaves the current ones in place.
                    remoteConfig.activateFetched();
                }
            }
        });
    }

    public long getLong(String key) {
        return remoteConfig.getLong(key);
    }

    private static class InstanceHolder {
        static final RemoteConfigManager INSTANCE = new RemoteConfigManager();
    }
}
