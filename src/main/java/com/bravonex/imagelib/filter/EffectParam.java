package com.bravonex.imagelib.filter;

/** The adjustable values of a filter: its blend strength and the glitch offsets. */
public class EffectParam {
    public enum ParamKey {
        ALPHA_BLEND,
        GLITCH_OFFSET,
        GLITCH2_OFFSET,
        GLITCH3_OFFSET
    }
}
