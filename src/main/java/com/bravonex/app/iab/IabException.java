/*
 * Checked exception for billing failures, with or without a reason message.
 */
package com.bravonex.app.iab;

public class IabException extends Exception {
    public IabException() {
        super();
    }
    public IabException(String reason) {
        super(reason);
    }
}
