package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config's info (firebase-config is not served here); see
 * FirebaseRemoteConfig.
 */
public interface FirebaseRemoteConfigInfo {
    FirebaseRemoteConfigSettings getConfigSettings();
}
