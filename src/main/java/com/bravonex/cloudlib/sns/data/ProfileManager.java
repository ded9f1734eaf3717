package com.bravonex.cloudlib.sns.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bravonex.baselib.sns.data.ProfileInfo;
import com.google.gson.Gson;

/**
 * The signed-in user's profile, kept in this app's preferences until logout. Signing in is an
 * outside service this build does not have, so nothing stores a profile here.
 */
public class ProfileManager {
    private static ProfileManager instance;

    private final SharedPreferences prefs;

    private ProfileManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("sns_profile", Context.MODE_PRIVATE);
    }

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager(context);
        }
        return instance;
    }

    /** The stored profile, or null when nobody is signed in. */
    public ProfileInfo getProfile() {
        String json = prefs.getString("profile", null);
        return json == null ? null : new Gson().fromJson(json, ProfileInfo.class);
    }

    public void logout() {
        prefs.edit().remove("profile").apply();
    }

    /** Whether the stored profile's token is there and not expired (expiry in seconds). */
    public static boolean isLoginValid(Context context, ProfileManager manager) {
        ProfileInfo profile = manager.getProfile();
        if (profile == null || TextUtils.isEmpty(profile.getToken())) {
            return false;
        }
        Long expiry = profile.getTokenExpiredAt();
        return expiry == null || expiry == 0 || expiry * 1000 > System.currentTimeMillis();
    }
}
