/*
 * Typed accessors for cloud config switches and values, each reading one section and key through
 * CloudConfigReader. The type of the last argument matches the type each caller reads back: a
 * string, a boolean or an int. Many switches come back as integers and become booleans by
 * comparing with 1, or with 0 for the inverted ones, so the value passed last decides the answer
 * when it is what comes back. The class also caches the aid from GdprCheckUtils. Two methods read
 * no config: getResultPageMode returns a constant and isEnglishLocale checks the language.
 */
package com.bravonex.baselib.config;

import android.text.TextUtils;

import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.release.GdprCheckUtils;

public class RemoteConfigUtils {

    /**
     * Holds the last aid read; it stays null or empty until a non-empty value arrives.
     */
    private static String cachedAid;

    public static String getAid() {
        // A null or empty cache triggers a fresh read on each call, so an empty aid is read again
        // next time; a failure returns "" without touching the cache.
        if (TextUtils.isEmpty(cachedAid)) {
            try {
                cachedAid = GdprCheckUtils.getAid();
            } catch (Exception e) {
                return "";
            }
        }
        return cachedAid;
    }

    public static String getUpdatePopupVersionCheck() {
        // The version is kept as a string, with "6.08" passed as its default.
        return CloudConfigReader.getCloudConfig(null, "popup_update", "update_popup_version_check", "6.08");
    }


    public static String getFaceunity3dBlacklist() {
        return CloudConfigReader.getCloudConfig(null, "wow_cam_function", "faceunity_3d_blacklist", "");
    }

    public static boolean isMemeTenorGifEnabled() {
        return CloudConfigReader.getCloudConfig(null, "meme", "meme_tenor_gif_switch", true);
    }

    public static float getCameraSkinSmoothAmount() {
        String amount = CloudConfigReader.getCloudConfig(null, "wow_cam_function", "camera_skin_smooth_amount", "1");
        // Stays 1 when the string does not parse, e.g. "0.6" gives 0.6f but "abc" gives 1.
        float result = 1;
        try {
            result = Float.parseFloat(amount);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean isBitmapCacheEnabled() {
        try {
            // Any exception from the reader is turned into false.
            return CloudConfigReader.getCloudConfig(null, "editpage_edit", "bitmap_cache", false);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isPremiumSwitchEnabled(boolean videoGrid) {
        // The default mirrors the flag: on for video grids, off for the rest.
        boolean defaultValue = videoGrid;
        // Video and non-video grids read the same keys from two different sections.
        String configKey = videoGrid ? "premiumplan_editpage_videogrid" : "premiumplan_editpage_nonvideogrid";
        return CloudConfigReader.getCloudConfig(null, configKey, "i_switch", defaultValue);
    }

    public static String getPremiumIconUrl(boolean videoGrid) {
        String configKey = videoGrid ? "premiumplan_editpage_videogrid" : "premiumplan_editpage_nonvideogrid";
        return CloudConfigReader.getCloudConfig(null, configKey, "icon_url", "default");
    }

    public static int getPremiumClickVersion(boolean videoGrid) {
        String configKey = videoGrid ? "premiumplan_editpage_videogrid" : "premiumplan_editpage_nonvideogrid";
        return CloudConfigReader.getCloudConfig(null, configKey, "click_version", 1);
    }

    public static int getPremiumClickLimit(boolean videoGrid) {
        String configKey = videoGrid ? "premiumplan_editpage_videogrid" : "premiumplan_editpage_nonvideogrid";
        // The default passed is 3 for video grids and 0 for the others.
        int defaultValue = videoGrid ? 3 : 0;
        return CloudConfigReader.getCloudConfig(null, configKey, "click_limit", defaultValue);
    }

    public static boolean isVideoEditorEnabled() {
        Integer isEnabled = CloudConfigReader.getCloudConfig(null, "common_control", "video_editor", 0);
        // Only the exact value 1 enables it; 0, 2 or any other number is off.
        return isEnabled == 1;
    }

    public static int getVideoEditorPopup() {
        return CloudConfigReader.getCloudConfig(null, "common_control", "video_editor_popup", 1);
    }

    public static String getPremiumDetailUrl() {
        return CloudConfigReader.getCloudConfig(null, "premiumplan", "detail_url", "https://premium.example/business/premiumdetail/?id=102");
    }

    public static boolean isImGroupEnabled() {
        Integer isEnabled = CloudConfigReader.getCloudConfig(null, "premiumplan", "imgroup_switch", 0);
        return isEnabled == 1;
    }

    public static String getImGroupUrl() {
        String url = CloudConfigReader.getCloudConfig(null, "premiumplan", "imgroup_url", "");
        return url;
    }

    public static boolean isSaveFormatNativeEnabled() {
        Integer value = CloudConfigReader.getCloudConfig(null, "newresultpage_ad", "save_format_native_switch", 0);
        return value == 1;
    }

    public static String getDiscountMonthlySku() {
        // SKU ids come back as plain strings; the default passed is a fixed product id.
        return CloudConfigReader.getCloudConfig(null, "premiumplan", "discount_month_id", "com.collagemaker.app.monthly");
    }

    public static boolean isUpdateBarEnabled() {
        Integer isEnabled = CloudConfigReader.getCloudConfig(null, "premiumplan", "update_bar_switch", 0);
        return isEnabled == 1;
    }

    public static int getSplashPayPop() {
        return CloudConfigReader.getCloudConfig(null, "premiumplan", "splash_pay_pop", 0);
    }

    public static String getCardOrder() {
        // Returns the order as one comma-separated string, like the default "1,2,3,7,4,5,6";
        // splitting and parsing are left to the caller.
        return CloudConfigReader.getCloudConfig(null, "resultpage697", "card_order", "1,2,3,7,4,5,6");
    }

    public static String getCardAdOrder() {
        return CloudConfigReader.getCloudConfig(null, "resultpage697", "cardad_order", "1,2");
    }

    public static String getPremiumPic() {
        return CloudConfigReader.getCloudConfig(null, "resultpage697", "premium_pic", "");
    }

    public static String getPremiumWord() {
        return CloudConfigReader.getCloudConfig(null, "resultpage697", "premium_word", "");
    }

    public static String getPremiumColor() {
        return CloudConfigReader.getCloudConfig(null, "resultpage697", "premium_color", "");
    }

    public static int getPremiumDayLimit() {
        // Integer day limit, with 2 passed as the default.
        return CloudConfigReader.getCloudConfig(null, "resultpage697", "premium_daylimit", 2);
    }

    public static int getResultPageMode() {
        // Returns 0 without reading any config.
        return 0;
    }

    public static boolean isNonGdprDeleteSettingsEnabled() {
        int value = CloudConfigReader.getCloudConfig(null, "home", "nongdpr_delete_settings_control", 0);
        return value == 1;
    }

    public static boolean isVideoGridResultCardEnabled() {
        // Read into a primitive int; the default passed is 1, so this reads as enabled when that
        // value comes back.
        int ret = CloudConfigReader.getCloudConfig(null, "common_control", "videogrid_resultcard", 1);
        return ret == 1;
    }

    public static String getPremiumSurvey() {
        return CloudConfigReader.getCloudConfig(null, "premiumplan", "premium_survey", "");
    }

    public static boolean isPickPhoto712Enabled() {
        Integer enablePickPhoto712 = CloudConfigReader.getCloudConfig(null, "pickphotopage", "712_swtich", 1);
        return enablePickPhoto712 == 1;
    }

    public static boolean isUnsplashTabEnabled() {
        Integer ret = CloudConfigReader.getCloudConfig(null, "pickphotopage", "enable_unsplash_tab", 0);
        return ret == 1;
    }

    public static boolean isEnglishLocale() {
        String locale = DialogUtils.getLanguage();
        // Substring test on the language string, so "en", "en_US" or any value containing "en"
        // passes.
        return locale.contains("en");
    }

    public static boolean isVideoSaveFormatSwitchEnabled() {
        Integer ret = CloudConfigReader.getCloudConfig(null, "editpage_edit", "video_save_format_switch", 1);
        return ret == 1;
    }

    public static boolean isClipCutoutEnabled() {
        Integer enableClipCutout = CloudConfigReader.getCloudConfig(null, "editpage_edit", "clip_cutout", 0);
        return enableClipCutout == 1;
    }

    public static boolean isRateDialogueStyleDefault() {
        Integer enableNewRate = CloudConfigReader.getCloudConfig(null, "popup_update", "rate_dialogue_style", 0);
        // Inverted check: true when the value is 0, which is also the default passed.
        return enableNewRate == 0;
    }

    public static int getSplashCountdown() {
        return CloudConfigReader.getCloudConfig(null, "premiumplan", "splash_countdown", 0);
    }

    public static int getNewResultPageTextAbTest() {
        return CloudConfigReader.getCloudConfig(null, "newresultpage", "newresultpage_text_abctest", 0);
    }

    public static int getNewResultPagePostButton() {
        return CloudConfigReader.getCloudConfig(null, "newresultpage", "newresultpage_post_button", 0);
    }

    public static String getPageIconBanner() {
        String url = CloudConfigReader.getCloudConfig(null, "premiumplan", "page_icon_banner", "");
        return url;
    }

    public static boolean isPageIconPopEnabled() {
        int page_icon_pop = CloudConfigReader.getCloudConfig(null, "premiumplan", "page_icon_pop", 0);
        return page_icon_pop == 1;
    }

    public static boolean isResultPageSaveDisabled() {
        int result = CloudConfigReader.getCloudConfig(null, "resultpage697", "resultpage_save", 0);
        // Also inverted: a value of 0 means saving is disabled, and any other value means enabled.
        return result == 0;
    }

    public static String getMonthIdIntro() {
        String id = CloudConfigReader.getCloudConfig(null, "premiumplan", "month_id_intro", "com.gallevio.photogrid.join_premium_intro_monthly_399");
        return id;
    }

    public static boolean isRatePremiumEnabled() {
        Integer ratePremium = CloudConfigReader.getCloudConfig(null, "premiumplan", "rate_premium", 0);
        return ratePremium == 1;
    }

    /** The remote A/B group of the layout test; group 3 tries the test layouts in the editor. */
    public static int getLayoutTestGroup() {
        return CloudConfigReader.getCloudConfig(null, "editpage_edit", "layout_test_group", 0);
    }

    public static boolean isFeatureEnabled() {
        // Unlike most switches here, the default passed is 1, so it reads as on when that value
        // comes back.
        Integer enabled = CloudConfigReader.getCloudConfig(null, "editpage_edit", "feature_switch", 1);
        return enabled == 1;
    }
}
