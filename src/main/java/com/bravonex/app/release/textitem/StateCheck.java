/*
 * Single check that reports through isValid whether a state is valid.
 */
package com.bravonex.app.release.textitem;

public interface StateCheck {

    boolean isValid();
}
