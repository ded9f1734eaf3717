/*
 * Fixed set of error kinds, each carrying a short lowercase label that getMessage returns
 * unchanged.
 */
package com.bravonex.app.error;

public enum ErrorCode {
    ERROR_NETWORK("network"),
    ERROR_CHECK("check"),
    ERROR_DOWNLOAD("download"),
    ERROR_MD5("md5"),
    ERROR_USB("usb");

    private String errorMessage;

    ErrorCode(String message) {
        errorMessage = message;
    }

    public String getMessage() {
        return errorMessage;
    }
}
