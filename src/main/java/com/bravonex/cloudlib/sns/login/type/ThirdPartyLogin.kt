package com.bravonex.cloudlib.sns.login.type

/** A third-party account (sign-in service). */
object ThirdPartyLogin {
    val type = 2
}
