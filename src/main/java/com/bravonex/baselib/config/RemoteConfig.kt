/*
 * Central set of remote config values, each a delegated property read through CloudConfigReader
 * with a section, a key and a local default. Neither delegate stores a result, so every property
 * access queries the config again, and a value can change between two reads. String and Int values
 * come back as they are. The flag properties turn an integer into true only when it equals 1.
 */
package com.bravonex.baselib.config

object RemoteConfig {

    /**
     * The plain and splash subscription SKUs use separate keys but share the same defaults.
     */
    private val annualSkuDelegate = CloudConfigProperty(
        "premiumplan",
        "annual_id",
        "com.collagemaker.app.annual")
    val yearly_subscription_sku : String by annualSkuDelegate

    private val monthlySkuDelegate = CloudConfigProperty(
        "premiumplan",
        "month_id",
        "com.collagemaker.app.monthly")
    val monthly_subscription_sku : String by monthlySkuDelegate

    private val splashAnnualSkuDelegate = CloudConfigProperty(
        "premiumplan",
        "splash_annual_id",
        "com.collagemaker.app.annual"
    )
    val splash_yearly_sku : String by splashAnnualSkuDelegate

    private val splashMonthlySkuDelegate = CloudConfigProperty(
        "premiumplan",
        "splash_month_id",
        "com.collagemaker.app.monthly"
    )
    val splash_monthly_sku : String by splashMonthlySkuDelegate

    /**
     * Defaults to 1, so the profile entry stays enabled when no cloud value is present. The other
     * flags default to 0 and so to false.
     */
    private val homeProfileEntryDelegate = IntFlagProperty<RemoteConfig>(
        "home",
        "home_profile_entry",
        1)
    val my_profile_entry_enabled : Boolean by homeProfileEntryDelegate

    private val updateDialogContentDelegate = CloudConfigProperty(
        "popup_update",
        "pg_update_dialog_content",
        "")
    val appUpdateContent : String by updateDialogContentDelegate

    private val updateDialogCheckEnabledDelegate = IntFlagProperty<RemoteConfig>(
        "popup_update",
        "pg_update_dialog_check_enable",
        0)
    val isUpdateDialogCheckEnabled : Boolean by updateDialogCheckEnabledDelegate

    /**
     * Kept as a String, so any version comparison is left to the callers.
     */
    private val updateDialogVersionDelegate = CloudConfigProperty(
        "popup_update",
        "pg_update_dialog_version",
        "6.29")
    val appUpdateCloudVersion : String by updateDialogVersionDelegate

    private val updateDialogImageDelegate = CloudConfigProperty(
        "popup_update",
        "pg_update_dialog_image",
        "")
    val appUpdateImageUrl : String by updateDialogImageDelegate

    private val updateDialogForceDelegate = IntFlagProperty<RemoteConfig>(
        "popup_update",
        "pg_update_dialog_force",
        0)
    /**
     * True only when pg_update_dialog_force is 1.
     */
    val isUpdateDialogForceClosed : Boolean by updateDialogForceDelegate

    private val freeEventDelegate = IntFlagProperty<RemoteConfig>(
        "bizny",
        "event_free",
        0)
    val is_free_event_enabled : Boolean by freeEventDelegate

    /**
     * Read as an Int because the default 14 is an Int, which selects the integer getter.
     */
    private val freeEventTimeDelegate = CloudConfigProperty(
        "bizny",
        "event_freetime",
        14)
    val free_event_duration : Int by freeEventTimeDelegate

    private val freeEventUidDelegate = CloudConfigProperty(
        "bizny",
        "free_event_uid",
        "")
    val free_event_uid : String by freeEventUidDelegate

    private val freeEventTokenDelegate = CloudConfigProperty(
        "bizny",
        "free_event_token",
        "")
    val free_event_token : String by freeEventTokenDelegate

    private val freeEventVersionDelegate = CloudConfigProperty(
        "bizny",
        "free_event_version",
        0)
    val free_event_version : Int by freeEventVersionDelegate

    private val premiumPageStyleDelegate = CloudConfigProperty(
        "premiumplan",
        "premium_page_style",
        0)
    /**
     * Backed by the premium_page_style key, with a default of 0.
     */
    val pay_cta : Int by premiumPageStyleDelegate

}
