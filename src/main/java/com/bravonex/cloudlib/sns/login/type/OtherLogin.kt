package com.bravonex.cloudlib.sns.login.type

/** Any other kind of sign-in. */
object OtherLogin {
    val type = 3

    /** Ends this kind of session: the stored profile is already cleared by then, nothing else is held. */
    fun logout() {
    }
}
