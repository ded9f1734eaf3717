/*
 * Receives each change of the tracked header's vertical translation, in pixels.
 */
package com.bravonex.cloudlib.sns.scroll;

public interface OffsetListener {
    void onOffsetChanged(int offset);
}
