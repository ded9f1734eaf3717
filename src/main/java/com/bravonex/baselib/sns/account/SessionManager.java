package com.bravonex.baselib.sns.account;

import com.bravonex.baselib.sns.data.ProfileInfo;

/**
 * The signed-in user's session, whose token the API requests carry. Signing in is an outside
 * service that this build does not have, so no session is held and requests go anonymous.
 */
public final class SessionManager {
    private static final SessionManager INSTANCE = new SessionManager();

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    /** The session, or null when nobody is signed in. */
    public ProfileInfo getSession() {
        return null;
    }
}
