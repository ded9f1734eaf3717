/*
 * Maps integer ratio keys to RatioInfo entries and hands them out through getRatioInfo. Each entry
 * is built from its own key, a drawable and two floats. The table is filled once, when the object
 * is first used, and is only read afterwards. Keys 1, 2 and 20 carry -1f for both floats instead
 * of a number pair.
 */
package com.bravonex.app.release.ratio

import com.bravonex.app.R
import com.bravonex.app.release.RatioInfo

object RatioTable {
    /**
     * Keys run from 1 to 20 with no gaps. Keys 1 and 2 share the same drawable and floats and
     * differ only in their first argument.
     */
    private val ratioMap = hashMapOf(
            2 to RatioInfo(2, R.drawable.photo_lanigiro_oitar_gmi, -1f, -1f),
            1 to RatioInfo(1, R.drawable.photo_lanigiro_oitar_gmi, -1f, -1f),
            3 to RatioInfo(3, R.drawable.photo_1ot1_noci, 1f, 1f),
            4 to RatioInfo(4, R.drawable.photo_5ot4_noci, 4f, 5f),
            5 to RatioInfo(5, R.drawable.photo_61ot9_noci, 9f, 16f),
            7 to RatioInfo(7, R.drawable.photo_9ot61_noci, 16f, 9f),

            6 to RatioInfo(6, R.drawable.photo_4ot3_noci, 3f, 4f),
            8 to RatioInfo(8, R.drawable.photo_3ot4_noci, 4f, 3f),
            9 to RatioInfo(9, R.drawable.photo_revoc_koobecaf_oitar_gmi, 820f, 312f),
            10 to RatioInfo(10, R.drawable.photo_1ot191_noci, 1.91f, 1f),

            11 to RatioInfo(11, R.drawable.photo_7ot5_noci, 5f, 7f),
            12 to RatioInfo(12, R.drawable.photo_5ot7_noci, 7f, 5f),
            13 to RatioInfo(13, R.drawable.photo_4ot5_noci, 5f, 4f),
            14 to RatioInfo(14, R.drawable.photo_5ot3_noci, 3f, 5f),
            15 to RatioInfo(15, R.drawable.photo_3ot5_noci, 5f, 3f),
            16 to RatioInfo(16, R.drawable.photo_3ot2_noci, 2f, 3f),
            17 to RatioInfo(17, R.drawable.photo_2ot3_noci, 3f, 2f),
            18 to RatioInfo(18, R.drawable.photo_revoc_rettiwt_oitar_gmi, 3f, 1f),
            19 to RatioInfo(19, R.drawable.photo_191ot1_noci, 1f, 1.91f),
            20 to RatioInfo(20, R.drawable.photo_oitarmotsuc, -1f, -1f)

    )

    /**
     * For example, getRatioInfo(4) returns the 4f, 5f entry, while getRatioInfo(0) finds nothing
     * and gets key 2's entry instead; key 2 is always in the table, so the !! does not throw.
     */
    fun getRatioInfo(ratio: Int): RatioInfo {
        // unknown types fall back to the original ratio
        return ratioMap[ratio] ?: run { ratioMap[2]!! }
    }
}
