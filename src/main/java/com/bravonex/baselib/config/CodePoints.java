/*
 * Turns a Unicode code point into a String of one or two chars.
 */
package com.bravonex.baselib.config;

public class CodePoints {

    public static String fromCodePoint(int cp) {
        char[] chars = Character.toChars(cp);
        return new String(chars);
    }
}
