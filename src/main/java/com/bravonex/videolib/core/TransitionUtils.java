package com.bravonex.videolib.core;

import com.bravonex.videolib.christmas.TransitionType;

/**
 * Transitions between the clips of a video.
 */
public class TransitionUtils {

    /** Whether a transition is chosen (OFF is none). */
    public static boolean isActive(TransitionType type) {
        return type != null && type != TransitionType.OFF;
    }
}
