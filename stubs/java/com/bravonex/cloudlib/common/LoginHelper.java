package com.bravonex.cloudlib.common;

/**
 * Stand-in for the third-party sign-in (a sign-in service, not rebuilt here): nobody is ever
 * signed in through it, so signing out has nothing to end.
 */
public class LoginHelper {
    public static void signOut() {
    }
}
