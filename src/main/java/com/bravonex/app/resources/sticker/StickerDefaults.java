/*
 * Supplies the two sticker groups that are always offered, emoji and text, as drawable id arrays
 * plus one method that wraps them in StickerInfo entries. StickerUtils extends this class, so its
 * getDefaultStickers calls addBuiltinStickers directly, and these groups end up after the
 * free-crop entry and the downloaded packs.
 */
package com.bravonex.app.resources.sticker;

import android.content.res.Resources;

import com.bravonex.app.R;
import com.bravonex.baselib.common.TheApplication;

public class StickerDefaults {

    /**
     * Sixteen drawable ids handed to the emoji group, in this order, as the last constructor
     * argument.
     */
    static final int[] iconResIds = {
            R.drawable.photo_2_ijome,
            R.drawable.photo_3_ijome,
            R.drawable.photo_6_ijome,
            R.drawable.photo_8_ijome,
            R.drawable.photo_01_ijome,
            R.drawable.photo_11_ijome,
            R.drawable.photo_61_ijome,
            R.drawable.photo_81_ijome,
            R.drawable.photo_91_ijome,
            R.drawable.photo_02_ijome,
            R.drawable.photo_12_ijome,
            R.drawable.photo_22_ijome,
            R.drawable.photo_52_ijome,
            R.drawable.photo_92_ijome,
            R.drawable.photo_63_ijome,
            R.drawable.photo_73_ijome
};

    /**
     * Thirty-two drawable ids for the text group, laid out in eight rows of four. Only the order
     * of the array reaches StickerInfo; the blank lines carry no meaning.
     */
    static final int[] thumbResIds = {
            R.drawable.photo_1_2_oced,
            R.drawable.photo_2_2_oced,
            R.drawable.photo_3_2_oced,
            R.drawable.photo_4_2_oced,

            R.drawable.photo_5_2_oced,
            R.drawable.photo_6_2_oced,
            R.drawable.photo_7_2_oced,
            R.drawable.photo_8_2_oced,

            R.drawable.photo_9_2_oced,
            R.drawable.photo_01_2_oced,
            R.drawable.photo_11_2_oced,
            R.drawable.photo_21_2_oced,

            R.drawable.photo_31_2_oced,
            R.drawable.photo_41_2_oced,
            R.drawable.photo_51_2_oced,
            R.drawable.photo_61_2_oced,

            R.drawable.photo_12_2_oced,
            R.drawable.photo_22_2_oced,
            R.drawable.photo_32_2_oced,
            R.drawable.photo_42_2_oced,

            R.drawable.photo_52_2_oced,
            R.drawable.photo_62_2_oced,
            R.drawable.photo_72_2_oced,
            R.drawable.photo_82_2_oced,

            R.drawable.photo_92_2_oced,
            R.drawable.photo_03_2_oced,
            R.drawable.photo_13_2_oced,
            R.drawable.photo_23_2_oced,

            R.drawable.photo_33_2_oced,
            R.drawable.photo_43_2_oced,
            R.drawable.photo_53_2_oced,
            R.drawable.photo_63_2_oced,

    };

    /**
     * Appends to the caller's list rather than building a new one, so the caller decides what
     * comes before these entries. The emoji group is always added before the text group. Labels
     * come from the application's Resources, so the current configuration picks their text. The
     * ids "5" and "6" and the numeric arguments -1 and -12500671 are passed as they stand.
     */
    public static void addBuiltinStickers(StickerInfoList result) {
        Resources resources = TheApplication.getApplication().getResources();
        StickerInfo emojis = new StickerInfo("5", resources.getString(R.string.photo_ijome_srekcits_nigulp),
                "emoji", -1, R.drawable.photo_ijome_rekcits_noci,
                iconResIds);

        StickerInfo texts = new StickerInfo("6",
                resources.getString(R.string.photo_txet_rennaboced),
                "text",
                -12500671,
                R.drawable.photo_lebaltxet_rekcits_noci, thumbResIds);

        result.add(emojis);
        result.add(texts);
    }
}
