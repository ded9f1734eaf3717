/*
 * Callback that receives one StateCheck result through onResult.
 */
package com.bravonex.app.release.textitem;

public interface ResultListener {

    void onResult(StateCheck result);
}
