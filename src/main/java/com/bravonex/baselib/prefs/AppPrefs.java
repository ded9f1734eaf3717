/*
 * Typed accessors for app settings. Each one is bound to a fixed string key, or to a prefix plus a
 * number or id, and hands every read and write to the GlobalPref singleton. Nothing is cached
 * here, so each call makes a fresh round trip through that store. Getters supply the default used
 * when a key is absent: many "new" and red-dot flags default to true until a reset or set method
 * stores false, while "shown" flags default to false until a mark method stores true. Lists are
 * stored as comma-joined text, and one daily counter is stored as Gson JSON under a single key.
 */
package com.bravonex.baselib.prefs;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.baselib.config.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppPrefs {
    /**
     * INSTANCE is created when SingletonHolder is first loaded, on the first getInstance call; the
     * JVM runs that class initialization once and thread-safely, so no locking is needed here.
     */
    public static AppPrefs getInstance() {
        return SingletonHolder.INSTANCE;
    }
    /**
     * Private so that the holder's instance is the only one ever built.
     */
    private AppPrefs() {

    }

    // general APIs
    public long getLong(final String key, long defaultValue) {
        // Every typed accessor in this class ends in one of these delegates; the default comes
        // back when the key was never written, was stored empty, or holds text GlobalPref cannot
        // parse as a long.
        return GlobalPref.getInstance().getLong(key, defaultValue);
    }

    public boolean getBoolean(final String key, boolean defaultValue) {
        // Once a value exists, only the text "true" (in any case) yields true; any other non-empty
        // text yields false rather than defaultValue.
        return GlobalPref.getInstance().getBoolean(key, defaultValue);
    }

    public int getInt(final String key, int defaultValue) {
        return GlobalPref.getInstance().getInt(key, defaultValue);
    }

    public String getString(final String key, String defaultValue) {
        // A stored empty string cannot be told apart from a missing key, so it also returns
        // defaultValue.
        return GlobalPref.getInstance().getString(key, defaultValue);
    }

    public double getDouble(final String key, double defaultValue) {
        return GlobalPref.getInstance().getDouble(key, defaultValue);
    }

    public void putBoolean(final String key, boolean value) {
        GlobalPref.getInstance().putBoolean(key, value);
    }

    public void putLong(final String key, long value) {
        GlobalPref.getInstance().putLong(key, value);
    }

    public void putInt(final String key, int value) {
        GlobalPref.getInstance().putInt(key, value);
    }
    public void putString(final String key, String value) {
        // Writing "" effectively resets the key, because every getter then falls back to the
        // default it passes.
        GlobalPref.getInstance().putString(key, value);
    }
    public void putDouble(final String key, double value) {
        GlobalPref.getInstance().putDouble(key, value);
    }

    // for binary status
    public void markSeen(final String key) {
        // Pairs with isFlagSet: after markSeen(key), isFlagSet(key) returns true, and a key that
        // was never marked reads false.
        putBoolean(key, true);
    }

    public boolean isFlagSet(final String key) {
        return getBoolean(key, false);
    }

    public boolean getSavePhotoPrefNotif() {
        final String key = "save_photo_pref_notif";
        // Reads false until setSavePhotoPrefNotif(true) stores a value under the same key.
        return getBoolean(key, false);
    }

    public void setSavePhotoPrefNotif(boolean value) {
        final String key = "save_photo_pref_notif";
        putBoolean(key, value);
    }

    public void setStickerEntryStates(boolean value) {
        final String key = "sticker_entry_states";
        putBoolean(key, value);
    }

    public boolean getStickerEntryStates() {
        final String key = "sticker_entry_states";
        return getBoolean(key, false);
    }

    public void resetNewFontInside() {
        final String key = "new_font_inside";
        // Stores false rather than removing the entry, so getNewFontInside, whose default is true,
        // reports false from then on.
        putBoolean(key, false);
    }

    public boolean getNewFontInside() {
        final String key = "new_font_inside";
        // Reads true until resetNewFontInside writes false.
        return getBoolean(key, true);
    }
    public void setNewRosyGoldFilter(boolean value) {
        // Each New*Filter setter and getter pair in this block shares its own key and defaults to
        // true until the setter stores false.
        final String key = "new_rosy_gold_filter_states";
        putBoolean(key, value);
    }

    public boolean getNewRosyGoldFilter() {
        final String key = "new_rosy_gold_filter_states";
        return getBoolean(key, true);
    }
    public void setNewBlissFilter(boolean value) {
        final String key = "new_bliss_filter_states";
        putBoolean(key, value);
    }

    public boolean getNewBlissFilter() {
        final String key = "new_bliss_filter_states";
        return getBoolean(key, true);
    }
    public void setNewCityFilter(boolean value) {
        final String key = "new_city_filter_states";
        putBoolean(key, value);
    }

    public boolean getNewCityFilter() {
        final String key = "new_city_filter_states";
        return getBoolean(key, true);
    }
    public void setNewVividFilter(boolean value) {
        final String key = "new_vivid_filter_states";
        putBoolean(key, value);
    }

    public boolean getNewVividFilter() {
        final String key = "new_vivid_filter_states";
        return getBoolean(key, true);
    }
    public void setNewPinkFilter(boolean value) {
        final String key = "new_pink_filter_states";
        putBoolean(key, value);
    }

    public boolean getNewPinkFilter() {
        final String key = "new_pink_filter_states";
        return getBoolean(key, true);
    }


    public boolean getFirstTimeImageSelect() {
        final String key = "first_time_to_image_select_page";
        // Reads true on first use and false after resetFirstTimeImageSelect; it only turns true
        // again if true is written under the same key.
        return getBoolean(key, true);
    }
    public void resetFirstTimeImageSelect() {
        final String key = "first_time_to_image_select_page";
        putBoolean(key, false);
    }

    public boolean getFirstTimePhotoEdit() {
        // Same first-time pattern as the image-select flag, with its own key, cleared by
        // resetFirstTimePhotoEdit.
        final String key = "first_time_to_photo_edit_page";
        return getBoolean(key, true);
    }

    public void resetFirstTimePhotoEdit() {
        final String key = "first_time_to_photo_edit_page";
        putBoolean(key, false);
    }

    public void resetDynamicStickerRedDot() {
        // resetDynamicStickerRedDot and getDynamicStickerRedDot use this exact key text; changing
        // it in only one of them breaks the pairing.
        final String key = "dymamic_sticker_show_red_dot";
        putBoolean(key, false);
    }

    public boolean getDynamicStickerRedDot() {
        final String key = "dymamic_sticker_show_red_dot";
        return getBoolean(key, true);
    }

    /** 1 lets the remote config decide whether the editor's switchable feature is on. */
    public int getFeatureSwitch() {
        return getInt("feature_switch", 0);
    }

    public int getFaceShapingScale() {
        final String key = "face_shaping_scale";
        return getInt(key, 30);
    }

    public void setLikeNotificationCount(int value) {
        final String key = "like_notification_count";
        putInt(key, value);
    }

    public boolean getWatermarkEnable() {
        return getBoolean("watermark_enable", true);
    }
    public void setWatermarkEnable(boolean value) {
        putBoolean("watermark_enable", value);
    }
    public void setWatermarkAdded(boolean value) {
        putBoolean("watermark_added", value);
    }

    public int getWatermarkId() {
        final String key = "watermark_id";
        // Stored as decimal text; a missing or non-numeric stored value makes GlobalPref.getInt
        // return 2000.
        return getInt(key, 2000);
    }

    public void setWatermarkId(int watermarkId){
        final String key = "watermark_id";
        putInt(key,watermarkId);
    }

    public int getMemeWatermarkId() {
        final String key = "meme_watermark_id";
        return getInt(key, 2001);
    }

    public void setMemeWatermarkId(int watermarkId){
        final String key = "meme_watermark_id";
        putInt(key,watermarkId);
    }

    public int getSaveResolutionVideoGrid(){
        // Reads 720 until setSaveResolutionVideoGrid writes a value.
        return getInt("save_resolution_video_grid",720);
    }

    public void setSaveResolutionVideoGrid(int value){
        putInt("save_resolution_video_grid",value);
    }

    public boolean getShowMemeToast() {
        return getBoolean("show_meme_toast", true);
    }

    public void setShowMemeToast(boolean isShow) {
        putBoolean("show_meme_toast", isShow);
    }

    public int getWowTabClickMaxId(int fromMode) {
        // Keeps one entry per fromMode, e.g. fromMode 3 reads wow_tab_click_max_id_3; -1 is
        // returned when that mode has nothing stored.
        final String key = "wow_tab_click_max_id_" + fromMode;
        return getInt(key, -1);
    }

    public void setRequestCountry(String country) {
        final String key = "request_country";
        putString(key, country);
    }

    public String getRequestCountry() {
        final String key = "request_country";
        // Returns "" when no country was saved; getRequestCountryMillis holds the matching
        // timestamp under its own key.
        return getString(key, "");
    }

    public void setRequestCountryMillis(long millis) {
        // Stores the millisecond value as decimal text; the getter returns 0 when none was
        // written.
        final String key = "requeset_country_millis";
        putLong(key, millis);
    }

    public long getRequestCountryMillis() {
        final String key = "requeset_country_millis";
        return getLong(key, 0);
    }

    public boolean getShowPatternPromoteTooltip() {
        final String key = "show_pattern_promote_tooltip";
        // False until markPatternPromoteTooltipShown stores true under the same key.
        return getBoolean(key, false);
    }

    public void markPatternPromoteTooltipShown() {
        final String key = "show_pattern_promote_tooltip";
        putBoolean(key, true);
    }

    public int getCameraFreeCropStickerId() {
        final String key = "camera_free_crop_sticker_id";
        return getInt(key, 10000);
    }

    public void setTrimVideoShowCount(int value) {
        final String key = "trim_video_show_count";
        putInt(key, value);
    }

    public int getTrimVideoShowCount() {
        final String key = "trim_video_show_count";
        return getInt(key, 0);
    }

    public void setFilterGroupRedDot(int position, boolean isShowRedDot) {
        // Keeps one key per position, e.g. position 2 writes filter_group_red_dot_2.
        String key = "filter_group_red_dot_" + String.valueOf(position);
        putBoolean(key, isShowRedDot);
    }
    public void setFilterTabShowRedDot(boolean isShowRedDot) {
        final String key = "filter_tab_show_red_dot";
        putBoolean(key, isShowRedDot);
    }

    public boolean getFilterTabShowRedDot() {
        final String key = "filter_tab_show_red_dot";
        // The tab red dot shows by default until setFilterTabShowRedDot(false) is written.
        return getBoolean(key, true);
    }
    public void setBackgroundTabShowRedDot(boolean isShowRedDot) {
        final String key = "background_tab_show_red_dot";
        putBoolean(key, isShowRedDot);
    }

    public boolean getBackgroundTabShowRedDot() {
        final String key = "background_tab_show_red_dot";
        return getBoolean(key, true);
    }
    public void setUpdateDialogShowedVersion(String version) {
        final String key = "udpate_dialog_showed_version";
        putString(key, version);
    }

    public boolean getSequentialTabShowRedDot() {
        final String key = "sequential_tab_show_red_dot";
        return getBoolean(key, true);
    }
    public void setVideoGridTextTabShowRedDot(boolean isShowRedDot){
        putBoolean("video_grid_text_tab_show_red_dot",isShowRedDot);
    }
    public boolean getVideoGridTextTabShowRedDot(){
        return getBoolean("video_grid_text_tab_show_red_dot",true);
    }

    public void setVideoGridStickerTabShowRedDot(boolean isShowRedDot) {
        putBoolean("video_grid_sticker_tab_show_red_dot", isShowRedDot);
    }

    public boolean getVideoGridStickerTabShowRedDot() {
        return getBoolean("video_grid_sticker_tab_show_red_dot", true);
    }

    public boolean getWatermarkPromoteTip() {
        final String key = "watermark_promote_tip";
        return getBoolean(key, false);
    }

    public boolean getEditNoSaveDlg() {
        // False until markEditNoSaveDlgShown records that the dialog was shown.
        final String key = "edit_no_save_dlg";
        return getBoolean(key, false);
    }
    public void markEditNoSaveDlgShown() {
        final String key = "edit_no_save_dlg";
        putBoolean(key, true);
    }
    public void setLastSaveIsGifOnMeme(boolean enable) {
        putBoolean("last_save_is_gif_on_meme", enable);
    }

    public boolean getSavePhotoPrefNotifVideoGrid() {
        // Shares its key with setSavePhotoPrefNotifVideoGrid and reads false until that setter
        // stores true.
        final String k = "save_photo_pref_notif_videogrid";
        return getBoolean(k, false);
    }
    public void setSavePhotoPrefNotifVideoGrid(boolean value) {
        putBoolean("save_photo_pref_notif_videogrid", value);
    }

    public boolean getMemeGifsTabShowRedDot() {
        return getBoolean("meme_gifs_tab_show_red_dot", true);
    }

    public void setMemeGifsTabShowRedDot(boolean isShowRedDot) {
        putBoolean("meme_gifs_tab_show_red_dot", isShowRedDot);
    }

    public void setWatermarkUserOp(boolean value) {
        final String k = "watermark_uuser_op";
        putBoolean(k, value);
    }
    public int getMemeLayoutMode() {
        final String key = "meme_layout_mode";
        return getInt(key,-1);
    }

    /*
    ** key to set which layout mode was chosen by user. -1 means
    ** no mode stored yet.
    */
    public void setMemeLayoutMode(int value) {
        final String key = "meme_layout_mode";
        putInt(key,value);
    }

    public boolean isHomeToolFeatureClicked(int featureType) {
        // Keeps one key per feature type, e.g. featureType 5 reads home_tool_feature_click_5,
        // which stays false until true is written there.
        return getBoolean("home_tool_feature_click_" + Integer.toString(featureType), false);
    }

    public String getAppVersionComparator(final String key) {
        // The caller's key is prefixed, so key "x" maps to app_version_comparator_x; returns ""
        // when nothing is stored.
        return getString("app_version_comparator_" + key, "");
    }

    public void setAppVersionComparator(final String key, final String value) {
        putString("app_version_comparator_" + key,value);
    }

    public boolean getBgBlurSingleVideoShow() {
        final String key = "bg_blur_single_video_show";
        return getBoolean(key, true);
    }


    public void setBgBlurSingleVideoShow(boolean show) {
        final String key = "bg_blur_single_video_show";
        putBoolean(key, show);
    }

    public boolean getNewApiFontDelLocalFile() {
        return getBoolean("new_api_font_del_local_file", false);
    }

    public void markNewApiFontDeleted() {
        putBoolean("new_api_font_del_local_file", true);
    }

    public boolean getSettingCleanCacheRedDotShown() {
        final String k = "setting_clean_cache_red_dot_shown";
        return getBoolean(k, false);
    }

    public void setSettingCleanCacheRedDotShown(boolean shown) {
        final String k = "setting_clean_cache_red_dot_shown";
        putBoolean(k, shown);
    }

    public void setClickedPromotionSticker(boolean clicked) {
        final String k = "clicked_promotion_sticker";
        putBoolean(k, clicked);
    }

    public void setClickedPromotionBackground(boolean clicked) {
        final String k = "clicked_promotion_background";
        putBoolean(k, clicked);
    }

    public int getPosterFirstFavoriteRedpointShown() {
        // Returns -1 before any state is written; callers choose what the other ints mean.
        return getInt("poster_first_favorite_redpoint_shown", -1);
    }

    public void setPosterFirstFavoriteRedpointShown(int state) {
        putInt("poster_first_favorite_redpoint_shown", state);
    }

    public void setGdprRandomUuid(String uuid) {
        putString("gdpr_random_uuid", uuid);
    }

    public String getGdprRandomUuid() {
        return getString("gdpr_random_uuid", "");
    }

    public void setEditPromotionVersionVideo(int version) {
        putInt("edit_promotion_version_video", version);
    }

    public int getEditPromotionVersionVideo() {
        return getInt("edit_promotion_version_video", 0);
    }

    public void setEditPromotionVersionNonVideo(int version) {
        putInt("edit_promotion_version_non_video", version);
    }

    public int getEditPromotionVersionNonVideo() {
        return getInt("edit_promotion_version_non_video", 0);
    }

    public void setEditPromotionClickCountVideo(int count) {
        putInt("edit_promotion_click_count_video", count);
    }

    public int getEditPromotionClickCountVideo() {
        return getInt("edit_promotion_click_count_video", 0);
    }

    public void setEditPromotionClickCountNonVideo(int count) {
        putInt("edit_promotion_click_count_non_video", count);
    }

    public int getEditPromotionClickCountNonVideo() {
        return getInt("edit_promotion_click_count_non_video", 0);
    }

    public int getMainPagePgPointRedeemCount() {
        return getInt("main_page_pg_point_redeem_count", 0);
    }

    public void setMainPagePgPointRedeemCount(int count) {
        putInt("main_page_pg_point_redeem_count", count);
    }

    public void setStickerNewsSp(String sp) {
        putString("sticker_news_sp", sp);
    }

    public String getStickerNewsSp() {
        return getString("sticker_news_sp", "");
    }
    
    public boolean getHaveRatedPg() {
        return getBoolean("have_rated_pg", false);
    }

    public void markHaveRatedPg() {
        putBoolean("have_rated_pg", true);
    }

    public int getUserCompletedWorkCountForRating() {
        return getInt("user_completed_work_count_for_rating", 0);
    }

    public void setUserCompletedWorkCountForRating(int count) {
        putInt("user_completed_work_count_for_rating", count);
    }

    public int getDisplayedRatingTimes() {
        return getInt("displayed_rating_times", 0);
    }

    public void setDisplayedRatingTimes(int times) {
        putInt("displayed_rating_times", times);
    }

    public void setEntryMode(int entryMode) {
        putInt("entry_mode", entryMode);
    }

    public int getEntryMode() {
        return getInt("entry_mode", -1);
    }


    public void setMainPageAlive(boolean value) {
        putBoolean("main_page_alive", value);
    }

    public int getVideoEditTrialStartDialogShowCount() {
        return getInt("video_edit_trial_start_dialog_show_count", 0);
    }
    public void setVideoEditTrialStartDialogShowCount(int count) {
        putInt("video_edit_trial_start_dialog_show_count", count);
    }
    public boolean getVideoEditTrialEndDialog() {
        return getBoolean("video_edit_trial_end_dialog", false);
    }
    public void setVideoEditTrialEndDialog(boolean isShow) {
        putBoolean("video_edit_trial_end_dialog", isShow);
    }

    public int getPreferenceVideoEditorMode() {
        return getInt("preference_video_editor_mode", 0);
    }
    public void setPreferenceVideoEditorMode(int mode) {
        putInt("preference_video_editor_mode", mode);
    }

    public void markTrackSelectorToastShowed() {
        // Writes the int 1, not a boolean, so getTrackSelectorToastShowed returns 1 afterwards and
        // 0 before.
        putInt("track_selector_toast_showed", 1);
    }

    public int getTrackSelectorToastShowed() {
        return getInt("track_selector_toast_showed", 0);
    }

    public void setInstallReferrerClientReferrer(String referrer) {
        putString("install_referrer_client_referrer", referrer);
    }

    public String getInstallReferrerClientReferrer() {
        return getString("install_referrer_client_referrer", "");
    }

    public void setStoreShowBottomBar(boolean isShow) {
        putBoolean("store_show_bottom_bar", isShow);
    }
    public boolean isStoreBottomBarEnabled() {
        // True only when the stored flag (default true) is set and IabUtils reports a non-premium
        // user; because && short-circuits, isPremiumUser is called only when the flag is true.
        return getBoolean("store_show_bottom_bar", true) && !IabUtils.isPremiumUser();
    }

    public void setSkySegFunUsed(boolean used) {
        putBoolean("sky_seg_fun_used", used);
    }

    public int getGirdEditorSkySegBubbleState() {
        return getInt("gird_editor_sky_seg_bubble_state", -1);
    }

    public void setSilhouetteFunUsed(boolean used) {
        putBoolean("silhouette_fun_used", used);
    }

    public int getGirdEditorFilterIdBubbleState(int filterId) {
        // Keeps one key per filterId, e.g. 12 reads gird_editor_filter_id_bubble_state_12; -1 when
        // unset.
        return getInt("gird_editor_filter_id_bubble_state_" + String.valueOf(filterId), -1);
    }

    public int getResultPagePremiumCardDailyShowCount() {
        // This read has a side effect: a counter last stamped on an earlier day is zeroed,
        // restamped with now and saved before 0 is returned.
        final String key = "ResultPagePremiumCardDailyShowCount";
        DailyCounter c = DailyCounter.load(key);
        if (!c.isToday()) {
            c.count = 0;
            c.lastTs = System.currentTimeMillis();
            c.save(key);
        }
        return c.count;
    }

    public void addResultPagePremiumCardDailyShowCount(int count) {
        final String key = "ResultPagePremiumCardDailyShowCount";
        DailyCounter c = DailyCounter.load(key);
        // On the same day the count accumulates, e.g. stored 3 plus count 2 gives 5; otherwise it
        // restarts, so 3 from yesterday plus 2 today stores 2.
        if (c.isToday()) {
            c.count += count;
        } else {
            c.count = count;
        }
        // lastTs moves to now on every add, so the same-day test follows the latest write.
        c.lastTs = System.currentTimeMillis();
        c.save(key);
    }

    /**
     * Holds a count and the time it was last touched, serialized together by Gson into one string
     * preference so the day reset and the count stay consistent.
     */
    private static class DailyCounter {
        /**
         * SerializedName fixes the JSON field names, so renaming the Java fields still reads JSON
         * that was stored earlier.
         */
        @SerializedName("count")
        int count;

        @SerializedName("lastTs")
        long lastTs;

        boolean isToday() {
            long now = System.currentTimeMillis();
            // The same-day decision is made by DateUtils.isSameDay, comparing the current clock
            // with lastTs.
            return DateUtils.isSameDay(now, lastTs);
        }

        static DailyCounter load(String key) {
            Gson gson = new Gson();
            DailyCounter c = null;
            try {
                String json = AppPrefs.getInstance().getString(key, "");
                // An empty or malformed string leaves c null or throws, and the exception is
                // swallowed, so load always returns a counter.
                c = gson.fromJson(json, DailyCounter.class);
            } catch (Exception e) {}
            // A fresh counter starts at count 0 stamped with now, so the first isToday check
            // treats it as today.
            if (c == null) {
                c = new DailyCounter();
                c.lastTs = System.currentTimeMillis();
            }
            return c;
        }

        /**
         * Serialization or write failures are swallowed, so the previously stored JSON stays in
         * place.
         */
        void save(String key) {
            try {
                Gson gson = new Gson();
                String json = gson.toJson(this);
                AppPrefs.getInstance().putString(key, json);
            } catch (Exception ignored) { }
        }
    }

    public void setGdprToggledFromSettings(boolean from) {
        putBoolean("gdpr_toggled_from_settings", from);
    }

    public int getGdprSettingsTogglerState() {
        return getInt("gdpr_settings_toggler_state", 0);
    }

    // Only states 0..2 are stored.
    public void setGdprSettingsTogglerState(int state) {
        // Out-of-range input, e.g. 3 or -1, returns without writing and leaves the previous state
        // untouched.
        if (state < 0 || state > 2)
            return;

        putInt("gdpr_settings_toggler_state", state);
    }

    public void setPgUserType(int type) {
        putInt("pg_user_type", type);
    }

    public int getPgUserType() {
        return getInt("pg_user_type", 0);
    }

    public void resetFirstVideoGridResult() {
        final String key = "first_video_grid_result";
        putBoolean(key, false);
    }

    public boolean getFirstVideoGridResult() {
        final String key = "first_video_grid_result";
        return getBoolean(key, true);
    }

    public void markHasMakingPhotoOrVideo() {
        putBoolean("has_making_photo_or_video", true);
    }

    public void setUsedLayoutId(int layoutType, String gridId) {
        // Keeps one entry per layoutType, e.g. type 1 writes used_layout_id_1; the getter returns
        // "" when unset.
        putString("used_layout_id_" + layoutType, gridId);
    }
    public String getUsedLayoutId(int layoutType) {
        return getString("used_layout_id_" + layoutType, "");
    }
    public boolean getPromptSelectedImageContainerForCamera() {
        return getBoolean("prompt_selected_image_container_for_camera", false);
    }
    public void markPromptSelectedImageContainerForCamera() {
        putBoolean("prompt_selected_image_container_for_camera", true);
    }

    public boolean getPromptSelectedImageContainerForCloudAlbum() {
        return getBoolean("prompt_selected_image_container_for_cloud_album", false);
    }
    public void markPromptSelectedImageContainerForCloudAlbum() {
        putBoolean("prompt_selected_image_container_for_cloud_album", true);
    }

    public boolean getPremiumRoleState() {
        return getBoolean("premium_role_state", false);
    }

    public void setPremiumRoleState(boolean premiumRoleState) {
        putBoolean("premium_role_state", premiumRoleState);
    }

    public boolean getAgreeAlwaysDownloadWithMobileNetwork() {
        return getBoolean("agree_always_download_with_mobile_network", false);
    }

    public void setAgreeAlwaysDownloadWithMobileNetwork(boolean agree) {
        putBoolean("agree_always_download_with_mobile_network", agree);
    }

    public void setSearchHistoryList(List<String> list) {
        // Joins the entries with commas and needs a non-null list. While value is still empty the
        // next entry goes in without a separator, so ["", "a"] stores "a".
        String value = "";
        for (String s : list) {
            if (TextUtils.isEmpty(value)) {
                value = s;
            } else {
                value = value + "," + s;
            }
        }
        // An entry that itself contains a comma is split into several entries when the list is
        // read back.
        putString("search_history_list", value);
    }

    public List<String> getSearchHistoryList() {
        String s = getString("search_history_list", "");
        if (!TextUtils.isEmpty(s)) {
            // String.split drops trailing empty strings, so stored "a," reads back as [a]. The new
            // ArrayList is mutable, and changes to it are saved only through setSearchHistoryList.
            return new ArrayList<>(Arrays.asList(s.split(",")));
        } else {
            return new ArrayList<>();
        }
    }

    public void setSearchDefaultTrendingList(ArrayList<String> list) {
        String value = "";
        for (String s : list) {
            if (TextUtils.isEmpty(value)) {
                value = s;
            } else {
                value = value + "," + s;
            }
        }
        // Joins like setSearchHistoryList; an empty list stores "", which reads back as the
        // built-in default list below rather than as an empty list.
        putString("search_default_trending_list", value);
    }

    public ArrayList<String> getSearchDefaultTrendingList() {
        // The comma-separated default applies whenever the key is missing or stored empty, giving
        // ten entries.
        String s = getString("search_default_trending_list", "Love,Birthday,Fashion,Neon,Frame,Glasses,logo,Heart,Pink,Star");
        if (!TextUtils.isEmpty(s)) {
            return new ArrayList<>(Arrays.asList(s.split(",")));
        } else {
            return new ArrayList<>();
        }
    }

    public void setCustomGridPromote(boolean enable) {
        putBoolean("custom_grid_promote", enable);
    }

    public boolean getCustomGridPromote() {
        return getBoolean("custom_grid_promote", false);
    }

    public void setBecamePremiumSource(int source) {
        putInt("became_premium_source", source);
    }

    public int getBecamePremiumState() {
        return getInt("became_premium_state", 0);
    }

    public void setBecamePremiumState(int state) {
        putInt("became_premium_state", state);
    }

    public boolean getShowSlideshowSaveDialog() {
        return getBoolean("show_slideshow_save_dialog", true);
    }

    public int getSelectVideoFileCount() {
        final String key = "select_video_file_count";
        return getInt(key, 0);

    }

    public void setSelectVideoFileCount(int count) {
        final String key = "select_video_file_count";
        putInt(key, count);
    }

    public String getDataMapValue(final String dataMapId) {
        // The id is prefixed, so dataMapId "abc" maps to data_map_key_abc; returns "" when unset.
        return getString("data_map_key_" + dataMapId, "");
    }

    public void setDataMapValue(final String dataMapId, final String value) {
        putString("data_map_key_" + dataMapId, value);
    }

    public String getDecoyLocalLayoutIdForPremium() {
        return getString("decoy_local_layout_id_for_premium", "");
    }

    public void setDecoyLocalLayoutIdForPremium(String id) {
        putString("decoy_local_layout_id_for_premium", id);
    }

    public void setEnterImageSelectorPageCount(int count) {
        putInt("enter_image_selector_page_count", count);
    }

    public int getEnterImageSelectorPageCount() {
        return getInt("enter_image_selector_page_count", 0);
    }

    /**
     * Color ints with the top bit set are negative in Java; putInt stores their signed decimal
     * text, which Integer.parseInt reads back unchanged.
     */
    public int getLastColorPickerValueForBg(){ return getInt("LAST_COLOR_PICKER_VALUE_FOR_BG",0xffff0000);}
    public void setLastColorPickerValueForBg(int color){ putInt("LAST_COLOR_PICKER_VALUE_FOR_BG",color);}

    public String getLastColorPickerColorListForBg(){ return getString("LAST_COLOR_PICKER_COLOR_LIST_FOR_BG","");}
    /**
     * Stores whatever string format the caller supplies; the getter returns "" when unset.
     */
    public void setLastColorPickerColorListForBg(String colorList){ putString("LAST_COLOR_PICKER_COLOR_LIST_FOR_BG",colorList);}
    public boolean getColorPickerFirstTimeEnter() {
        return getBoolean("COLOR_PICKER_FIRST_TIME_ENTER", true);
    }
    public void setColorPickerFirstTimeEnter(boolean isFirstTimeEnter) {
        putBoolean("COLOR_PICKER_FIRST_TIME_ENTER", isFirstTimeEnter);
    }

    public boolean getShownTextCurvePromotion() {
        return getBoolean("SHOWN_TEXT_CURVE_PROMOTION", false);
    }

    public void markShownTextCurvePromotion() {
        putBoolean("SHOWN_TEXT_CURVE_PROMOTION", true);
    }

    public boolean getShownBatchEditPromotion(){
        return  getBoolean("SHOWN_BATCH_EDIT_PROMOTION", false);
    }

    public void markShownBatchEditPromotion(){
        putBoolean("SHOWN_BATCH_EDIT_PROMOTION", true);
    }

    public boolean getShownCustomColorPickerPromotion() {
        return getBoolean("SHOWN_CUSTOM_COLOR_PICKER_PROMOTION", false);
    }

    public void markShownCustomColorPickerPromotion() {
        putBoolean("SHOWN_CUSTOM_COLOR_PICKER_PROMOTION", true);
    }

    public boolean getWatermarkPromotionGracePeriod() {
        // Reads true until resetWatermarkPromotionGracePeriod stores false.
        return getBoolean("watermark_promotion_grace_period", true);
    }

    public void resetWatermarkPromotionGracePeriod() {
        putBoolean("watermark_promotion_grace_period", false);
    }

    public boolean getShownTextPathPromotion() {
        return getBoolean("SHOWN_TEXT_PATH_PROMOTION", false);
    }

    public void markShownTextPathPromotion() {
        putBoolean("SHOWN_TEXT_PATH_PROMOTION", true);
    }

    public void markHasMonthlyPremium() {
        putBoolean("has_monthly_premium", true);
    }

    public void markHasMonthlyIntroPremium() {
        putBoolean("has_monthly_intro_premium", true);
    }

    public long getDiscountStartTime() {
        // Both start-time getters return 0 when no timestamp has been stored.
        return getLong("discount_start_time", 0);
    }

    public long getMonthlyIntroStartTime() {
        return getLong("monthly_intro_start_time", 0);
    }

    public boolean shouldShowAddPromote() {
        // Inverted flag: returns true until markAddPromoteShown stores true under
        // add_promote_shown.
        return !getBoolean("add_promote_shown", false);
    }
    public void markAddPromoteShown() {
        putBoolean("add_promote_shown", true);
    }

    private static class SingletonHolder {
        private static final AppPrefs INSTANCE = new AppPrefs();
    }

}
