package com.bravonex.app.iab;

/**
 * The outcome of a billing operation: the billing service's response code (0 is success) or one of
 * the app's own negative codes, with a message.
 */
public class IabResult {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    /** The app's own codes: setup failed, the inventory query failed, a reply could not be read. */
    public static final int SETUP_FAILED = -1015;
    public static final int QUERY_FAILED = -1014;
    public static final int BAD_RESPONSE = -1002;

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message + " (response: " + response + ")";
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
