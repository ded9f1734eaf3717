/*
 * Holds one developer-mode flag, copied from the builder when build() is called.
 */
package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config's settings (firebase-config is not served here); see
 * FirebaseRemoteConfig.
 */
public class FirebaseRemoteConfigSettings {
    private final boolean developerModeEnabled;

    private FirebaseRemoteConfigSettings(Builder builder) {
        developerModeEnabled = builder.developerModeEnabled;
    }

    public boolean isDeveloperModeEnabled() {
        return developerModeEnabled;
    }

    public static class Builder {
        private boolean developerModeEnabled;

        public Builder setDeveloperModeEnabled(boolean enabled) {
            developerModeEnabled = enabled;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
