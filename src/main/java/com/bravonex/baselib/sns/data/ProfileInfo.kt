/*
 * Holds a user's profile as read from JSON, each property bound to its wire key by SerializedName.
 */
package com.bravonex.baselib.sns.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-argument constructor; Gson then keeps
 * the default for a missing key, while an explicit JSON null makes that nullable field null.
 */
data class ProfileInfo(

    @SerializedName("uid")
    var uid: Long? = 0,
    @SerializedName("token")
    var token: String? = "",
    @SerializedName("token_expired_at")
    var tokenExpiredAt: Long? = 0,
    @SerializedName("avatar")
    var avatar: String? = "",
    @SerializedName("nickname")
    var nickname: String? = "",
    @SerializedName("status")
    var status: Int? = 0,
    @SerializedName("gender")
    var gender: Int? = 0,
    @SerializedName("is_premium")
    var isPremium: Boolean? = false,
    @SerializedName("premium_expired_at")
    var premiumExpireAt: Long? = 0,
    @SerializedName("activeTime")
    var activeTime: Long? = 0

)
