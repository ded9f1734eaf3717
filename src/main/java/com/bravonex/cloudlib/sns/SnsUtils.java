/*
 * Static helpers for the signed-in user. They check whether a stored profile needs a new login,
 * log out of the user API and of whichever login provider the saved type names, and read the saved
 * login types, GDPR state and user id. Login types are ints kept in the app's default
 * SharedPreferences.
 */
package com.bravonex.cloudlib.sns;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.AppConfig;
import com.bravonex.baselib.release.GdprCheckUtils;
import com.bravonex.baselib.sns.data.ProfileInfo;
import com.bravonex.cloudlib.common.LoginHelper;
import com.bravonex.cloudlib.sns.data.ProfileManager;
import com.bravonex.cloudlib.sns.login.type.DefaultLogin;
import com.bravonex.cloudlib.sns.login.type.LocalLogin;
import com.bravonex.cloudlib.sns.login.type.OtherLogin;
import com.bravonex.cloudlib.sns.login.type.ThirdPartyLogin;

/**
 * Sns相关一些功能.
 */
public class SnsUtils {
    public static final String changeIpUrl = AppConfig.INSTANCE.getApiUrl() + "/user/changeIp";

    /**
     * 当前是否需要重新登陆.
     *
     * @return true when a profile exists but its login is no longer valid
     */
    public static boolean needsRelogin(Context context) {
        ProfileInfo profile = ProfileManager.getInstance(context).getProfile();
        // No profile means nobody is logged in, so there is nothing to renew and false is
        // returned.
        if (profile == null) {
            return false;
        }
        return !ProfileManager.isLoginValid(context, ProfileManager.getInstance(context));
    }

    /**
     * 登出UserAPI和对应SNS. (Logout User API and relative SNS)
     */
    public static void logout(Context context) {
        ProfileManager.getInstance(context).logout();
        // The type must be read before its preference is removed below, because that removal makes
        // later reads return the default type.
        int loginType = getLoginType();
        // Local login needs no provider sign-out, the third-party type signs out through
        // LoginHelper, and any other stored value goes to OtherLogin.
        if (loginType == LocalLogin.INSTANCE.getType()) {
            //noop
        } else if (loginType == ThirdPartyLogin.INSTANCE.getType()) {
            LoginHelper.signOut();
            noop();
        } else {
            OtherLogin.INSTANCE.logout();
        }

        PreferenceManager.getDefaultSharedPreferences(TheApplication.getApplication())
                .edit().remove("snsLoginType").apply();
    }

    /**
     * 获得Sns登录类型. (Get Sns Login Type)
     */
    public static int getLoginType() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TheApplication.getApplication());
        // Returns the default login type when none has been saved.
        return preferences.getInt("snsLoginType", DefaultLogin.INSTANCE.getType());

    }

    /**
     * 获得用户登录类型.
     */
    public static int getUserLoginType() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TheApplication.getApplication());
        // Returns 0 when no user login type has been saved.
        return preferences.getInt("user_login_type", 0);
    }

    /**
     * 是否已经通过GDPR弹框审核并通过. (Is current user passed the GDPR dialog)
     */
    public static boolean isGdprPassed(final Context context) {

        return GdprCheckUtils.isGdprPassed(context);
    }

    public static long getUid() {
        ProfileInfo profile = ProfileManager.getInstance(TheApplication.getAppContext()).getProfile();

        if (profile == null) {
            // Returns 0 when there is no stored profile.
            return 0;
        } else {
            return profile.getUid();
        }
    }

    public static void noop() {
        //noop
    }
}
