package com.bravonex.app.release;

/** Starting values of the editor's panels. */
public class DefaultValues {
    /** The meme mode's top space (a fraction of the canvas height) outside its layout mode. */
    public static final float DEFAULT_UP_SPACE = 0.2f;
}
