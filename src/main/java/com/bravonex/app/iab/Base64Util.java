package com.bravonex.app.iab;

import android.util.Base64;

/**
 * Base64 decoding of text such as inline image data.
 */
public class Base64Util {

    /** The bytes of Base64 text (line breaks allowed); throws IllegalArgumentException when it is not Base64. */
    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
