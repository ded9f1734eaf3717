package com.tbruyelle.rxpermissions2;

/**
 * Stand-in for the RxPermissions library's result type (the library is not served): one
 * permission's outcome of a request.
 */
public class Permission {
    public final String name;
    public final boolean granted;
    /** True when the system would show its prompt again, that is "don't ask again" is not set. */
    public final boolean shouldShowRequestPermissionRationale;

    public Permission(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }
}
