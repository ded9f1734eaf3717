/*
 * Wraps an IabResult in an unchecked exception whose message comes from the result and whose cause
 * is optional.
 */
package com.bravonex.app.iab;

/**
 * Unchecked exception that carries an IabResult.
 * */
public class IabRuntimeException extends RuntimeException {

    IabResult result;

    public IabRuntimeException(IabResult r) {
        this(r, null);
    }

    public IabRuntimeException(IabResult r, Exception cause) {
        // r must not be null, since its message is read before the field is set.
        super(r.getMessage(), cause);
        result = r;
    }
}
