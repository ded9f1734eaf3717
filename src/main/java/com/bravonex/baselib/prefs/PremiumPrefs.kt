/*
 * Exposes premium, member-plan, search and free-event values through private properties delegated
 * to PrefKeyProperty instances, each naming a key, a type and a default. The public getters and
 * setters only read or assign those delegated properties, so every call goes through the property
 * delegate rather than through a field held here.
 */
package com.bravonex.baselib.prefs

import com.bravonex.app.pref.PrefKeyProperty

object PremiumPrefs {
    private val videoOK2Pref = PrefKeyProperty("videoOK2",  Boolean::class.java,  false)
    private val videoTestFailedPref = PrefKeyProperty("videoTestFailed",  Boolean::class.java,  false)
    private val videoUninstallPref = PrefKeyProperty("videoUninstall",  Boolean::class.java,  false)
    private val memberPlanDueDatePref = PrefKeyProperty("member_plan_due_date",  String::class.java,  "")
    private val memberPlanNamePref = PrefKeyProperty("member_plan_name",  String::class.java,  "")
    private val unsplashSearchListPref = PrefKeyProperty("unsplash_search_list",  String::class.java,  "")
    private val freeEventDialogShownPref = PrefKeyProperty("is_free_event_dialog_shown",  Boolean::class.java,  false)
    private val freeEventPremiumEndDatePref = PrefKeyProperty("free_event_premium_end_date",  Long::class.java,  0L)
    private val freeEventEndingDialogShownPref = PrefKeyProperty("is_free_event_ending_dialog_shown",  Boolean::class.java,  false)
    private val freeEventVersionPref = PrefKeyProperty("free_event_version",  Int::class.java,  0)
    private val materialMigratedPref = PrefKeyProperty("is_material_migrated",  Boolean::class.java,  false)
    /**
     * This defaults to false, so isClientPremium2() reports premium only after
     * setClientPremium(true) is stored.
     */
    private val clientPremiumPref = PrefKeyProperty("is_client_local_premium",  Boolean::class.java,  false)
    private val newUserTimePref = PrefKeyProperty("new_user_time",  Long::class.java,  0L)
    private val hasGetClientPremiumCloudValuePref = PrefKeyProperty("hasGetClientPremiumCloudValue",  Boolean::class.java, false)


    /**
     * Declared with val, so this object can read videoOK2 but never write it; the same holds for
     * the free-event end date below.
     */
    private val videoOK2: Boolean by videoOK2Pref
    private var member_plan_due_date: String by memberPlanDueDatePref
    private var member_plan_name: String by memberPlanNamePref
    private var unsplash_search_list: String by unsplashSearchListPref
    private val free_event_premium_end_date: Long by freeEventPremiumEndDatePref
    private var clientLocalPremium:Boolean by clientPremiumPref
    /**
     * Backed by the hasGetClientPremiumCloudValue key, which differs from this property's name;
     * the two accessors below are the only code here that touch it.
     */
    private var clientPremiumCloudValueFetched: Boolean by hasGetClientPremiumCloudValuePref

    /**
     * Compares the current epoch time in milliseconds with the stored end date. With the default
     * of 0 this is always false. An end date of 5000 counts as active at 4999 ms but not at 5000
     * ms, because the check is strict.
     */
    fun isFreeEventActive() = System.currentTimeMillis() < getFreeEventPremiumEndDate()

    fun setMemberPlanDueDate(date:String) {
        member_plan_due_date = date
    }

    fun getMemberPlanDueDate(): String {
        return member_plan_due_date
    }

    fun setMemberPlanName(name:String) {
        member_plan_name = name
    }

    fun setHasGetClientPremiumCloudValue(hasGet:Boolean) {
        clientPremiumCloudValueFetched = hasGet
    }
    fun getMemberPlanName(): String {
        return member_plan_name
    }

    fun setUnsplashSearchList(search:String) {
        unsplash_search_list = search
    }

    fun getUnsplashSearchList(): String {
        return unsplash_search_list
    }

    fun getFreeEventPremiumEndDate():Long {
        return free_event_premium_end_date
    }

    /**
     * The only setter for the local premium flag; isClientPremium2 reads the same delegated value
     * back.
     */
    fun setClientPremium(isPremium:Boolean){
        clientLocalPremium = isPremium
    }

    fun isClientPremium2():Boolean {
        return clientLocalPremium
    }

    fun getHasGetClientPremiumCloudValue2():Boolean{
        return clientPremiumCloudValueFetched
    }

    fun isVideoOK2(): Boolean {
        return videoOK2
    }
}
