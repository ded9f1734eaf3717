package com.bravonex.videolib.gl;

import android.opengl.GLES20;

/** OpenGL ES helpers of the video renderers. */
public final class GlUtil {
    private GlUtil() {
    }

    /** Throws when the last GL call (named op) left an error. */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
