/*
 * Unchecked exception that only wraps a cause, so callers do not have to declare it.
 */
package com.bravonex.imagelib.graphics;

public class PictureException extends RuntimeException {
    public PictureException(Throwable cause) {
        super(cause);
    }
}
