package com.bravonex.cloudlib.sns.login.type

/** The login type assumed while none is stored: this app's own account. */
object DefaultLogin {
    val type = LocalLogin.type
}
