package com.bravonex.app.release.drawing.animation;

/**
 * Hosts the value animation the editor runs while a layout changes.
 */
public interface InterpolatorHost {
}
