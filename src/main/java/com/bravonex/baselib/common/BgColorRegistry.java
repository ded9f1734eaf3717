package com.bravonex.baselib.common;

/**
 * The solid background colours the editor picks from; -1 (white) stands for the plain canvas.
 */
public class BgColorRegistry {
    public static final int[] COLORS = {
            -1, 0xFF000000, 0xFFFFF3E0, 0xFFFFCDD2, 0xFFF8BBD0, 0xFFE1BEE7, 0xFFC5CAE9,
            0xFFBBDEFB, 0xFFB2EBF2, 0xFFC8E6C9, 0xFFFFF9C4, 0xFFFFE0B2, 0xFFD7CCC8, 0xFF607D8B
    };
}
