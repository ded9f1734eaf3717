package com.bravonex.cloudlib.sns.login.type

/** An account of this app (e-mail and password). */
object LocalLogin {
    val type = 1
}
