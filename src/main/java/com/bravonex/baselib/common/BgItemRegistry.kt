/*
 * Builds fixed tables of background items the first time the companion is used: basic-grid and
 * shape-grid LocalBgItems, and border items that each carry a BgBorder. Each grid is first keyed
 * in a HashMap and then copied into an array in display order. As a result, an item's itemId
 * equals its array index, and lookups index the array directly. getBorder and getItemForPackage
 * clamp an out-of-range id to the first entry of the chosen array instead of throwing. Every
 * getter hands out the same shared array, so a caller that writes into one changes it for all
 * later lookups.
 */
package com.bravonex.baselib.common

import com.bravonex.baselib.R
import com.bravonex.baselib.resourcemap.ResourceTable

class BgItemRegistry {
    /**
     * All state lives in the companion, and its initializers run from top to bottom. Each array
     * must therefore stay below the map it reads, and tableData must stay below all three arrays
     * it collects.
     */
    companion object {

        /**
         * Keys give a lookup order that differs from itemId; the blank lines group the entries as
         * they are listed in basicGridItems.
         */
        private val basicGridItemMap: HashMap<Int, LocalBgItem> = hashMapOf(
            1 to LocalBgItem(ResourceTable.getBasicGridId(), 0, R.drawable.photo_i_1_3_gb, R.drawable.photo_1_3p),
            2 to LocalBgItem(ResourceTable.getBasicGridId(), 1, R.drawable.photo_i_2_3_gb, R.drawable.photo_2_3p),
            5 to LocalBgItem(ResourceTable.getBasicGridId(), 2, R.drawable.photo_i_5_3_gb, R.drawable.photo_5_3p),
            8 to LocalBgItem(ResourceTable.getBasicGridId(), 3, R.drawable.photo_i_8_3_gb, R.drawable.photo_8_3p),

            3 to LocalBgItem(ResourceTable.getBasicGridId(), 4, R.drawable.photo_i_3_3_gb, R.drawable.photo_3_3p),
            4 to LocalBgItem(ResourceTable.getBasicGridId(), 5, R.drawable.photo_i_4_3_gb, R.drawable.photo_4_3p),
            7 to LocalBgItem(ResourceTable.getBasicGridId(), 6, R.drawable.photo_i_7_3_gb, R.drawable.photo_7_3p),
            10 to LocalBgItem(ResourceTable.getBasicGridId(), 7, R.drawable.photo_i_01_3_gb, R.drawable.photo_01_3p),

            9 to LocalBgItem(ResourceTable.getBasicGridId(), 8, R.drawable.photo_i_9_3_gb, R.drawable.photo_9_3p),
            11 to LocalBgItem(ResourceTable.getBasicGridId(), 9, R.drawable.photo_i_11_3_gb, R.drawable.photo_11_3p),
            6 to LocalBgItem(ResourceTable.getBasicGridId(), 10, R.drawable.photo_i_6_3_gb, R.drawable.photo_6_3p)
        )

        /**
         * Order here sets display position, so basicGridItems[n].itemId equals n; getValue throws at
         * class init if a key is absent.
         */
        private val basicGridItems = arrayOf(
            basicGridItemMap.getValue(1),
            basicGridItemMap.getValue(2),
            basicGridItemMap.getValue(5),
            basicGridItemMap.getValue(8),

            basicGridItemMap.getValue(3),
            basicGridItemMap.getValue(4),
            basicGridItemMap.getValue(7),
            basicGridItemMap.getValue(10),

            basicGridItemMap.getValue(9),
            basicGridItemMap.getValue(11),
            basicGridItemMap.getValue(6)
        )

        /**
         * Returns the shared array itself. getItemForPackage reads it by position, so reordering
         * entries changes which item an itemId resolves to.
         */
        fun getBasicGridItems() = basicGridItems

        /**
         * Same scheme as basicGridItemMap with shape-grid ids; keys 12 and 13 map to the 21 and 31
         * drawables, not 12 and 13.
         */
        private val shapeGridItemMap: HashMap<Int, LocalBgItem> = hashMapOf(
            7 to LocalBgItem(ResourceTable.getShapeGridId(), 0, R.drawable.photo_i_7_2_gb, R.drawable.photo_7_2p),
            1 to LocalBgItem(ResourceTable.getShapeGridId(), 1, R.drawable.photo_i_1_2_gb, R.drawable.photo_1_2p),
            11 to LocalBgItem(ResourceTable.getShapeGridId(), 2, R.drawable.photo_i_11_2_gb, R.drawable.photo_11_2p),
            2 to LocalBgItem(ResourceTable.getShapeGridId(), 3, R.drawable.photo_i_2_2_gb, R.drawable.photo_2_2p),

            9 to LocalBgItem(ResourceTable.getShapeGridId(), 4, R.drawable.photo_i_9_2_gb, R.drawable.photo_9_2p),
            4 to LocalBgItem(ResourceTable.getShapeGridId(), 5, R.drawable.photo_i_4_2_gb, R.drawable.photo_4_2p),
            8 to LocalBgItem(ResourceTable.getShapeGridId(), 6, R.drawable.photo_i_8_2_gb, R.drawable.photo_8_2p),
            12 to LocalBgItem(ResourceTable.getShapeGridId(), 7, R.drawable.photo_i_21_2_gb, R.drawable.photo_21_2p),

            3 to LocalBgItem(ResourceTable.getShapeGridId(), 8, R.drawable.photo_i_3_2_gb, R.drawable.photo_3_2p),
            5 to LocalBgItem(ResourceTable.getShapeGridId(), 9, R.drawable.photo_i_5_2_gb, R.drawable.photo_5_2p),
            13 to LocalBgItem(ResourceTable.getShapeGridId(), 10, R.drawable.photo_i_31_2_gb, R.drawable.photo_31_2p),
            10 to LocalBgItem(ResourceTable.getShapeGridId(), 11, R.drawable.photo_i_01_2_gb, R.drawable.photo_01_2p),
            6 to LocalBgItem(ResourceTable.getShapeGridId(), 12, R.drawable.photo_i_6_2_gb, R.drawable.photo_6_2p)
        )

        /**
         * shapeGridItems[n].itemId equals n for all thirteen entries, which getItemForPackage relies on
         * when indexing by itemId.
         */
        private val shapeGridItems = arrayOf(
            shapeGridItemMap.getValue(7),
            shapeGridItemMap.getValue(1),
            shapeGridItemMap.getValue(11),
            shapeGridItemMap.getValue(2),

            shapeGridItemMap.getValue(9),
            shapeGridItemMap.getValue(4),
            shapeGridItemMap.getValue(8),
            shapeGridItemMap.getValue(12),

            shapeGridItemMap.getValue(3),
            shapeGridItemMap.getValue(5),
            shapeGridItemMap.getValue(13),
            shapeGridItemMap.getValue(10),
            shapeGridItemMap.getValue(6)
        )

        /**
         * Returns the shared array of thirteen entries, which getItemForPackage indexes by itemId
         * from 0 to 12.
         */
        fun getShapeGridItems() = shapeGridItems

        /**
         * Keys are looked up by borderItems; the BgBorder itemId is a separate running index, so
         * key 8 holds itemId 3.
         */
        private val borderMap = hashMapOf(
            0 to BgBorder(0, R.drawable.photo_pot_xob, R.drawable.photo_dim_xob, R.drawable.photo_esab_xob),
            1 to BgBorder(1, R.drawable.photo_pot_dnuor, R.drawable.photo_dim_dnuor, R.drawable.photo_esab_dnuor),
            2 to BgBorder(2, R.drawable.photo_pot_tod, R.drawable.photo_dim_tod, R.drawable.photo_esab_tod),

            8 to BgBorder(3, R.drawable.photo_pot_1otohpdlo,
                R.drawable.photo_dim_1otohpdlo, R.drawable.photo_esab_1otohpdlo),

            7 to BgBorder(4, R.drawable.photo_pot_2otohpdlo,
                R.drawable.photo_dim_2otohpdlo, R.drawable.photo_esab_2otohpdlo),

            9 to BgBorder(5, R.drawable.photo_pot_2pmats,
                R.drawable.photo_dim_2pmats, R.drawable.photo_esab_2pmats),

            3 to BgBorder(6, R.drawable.photo_pot_elgna,
                R.drawable.photo_dim_elgna, R.drawable.photo_esab_elgna),

            4 to BgBorder(7, R.drawable.photo_pot_renroc,
                R.drawable.photo_dim_renroc, R.drawable.photo_esab_renroc),

            5 to BgBorder(8, R.drawable.photo_pot_pmats,
                R.drawable.photo_dim_pmats, R.drawable.photo_esab_pmats),

            6 to BgBorder(9, R.drawable.photo_pot_ecal,
                R.drawable.photo_dim_ecal, R.drawable.photo_esab_ecal)
        )

        /**
         * Every entry has packageId -10 and patternResId 0, and its itemId is the borderMap key,
         * not its position. Position 3, for example, has itemId 8 but holds BgBorder itemId 3.
         * Across all ten entries, the BgBorder itemId equals the position.
         */
        private val borderItems = arrayOf(
            LocalBgItem(-10, 0, R.drawable.photo_i_1_redrob_gb, 0, borderMap.getValue(0)),
            LocalBgItem(-10, 1, R.drawable.photo_i_2_redrob_gb, 0, borderMap.getValue(1)),
            LocalBgItem(-10, 2, R.drawable.photo_i_3_redrob_gb, 0, borderMap.getValue(2)),

            LocalBgItem(-10, 8, R.drawable.photo_i_9_redrob_gb, 0, borderMap.getValue(8)),
            LocalBgItem(-10, 7, R.drawable.photo_i_8_redrob_gb, 0, borderMap.getValue(7)),
            LocalBgItem(-10, 9, R.drawable.photo_i_01_redrob_gb, 0, borderMap.getValue(9)),

            LocalBgItem(-10, 3, R.drawable.photo_i_4_redrob_gb, 0, borderMap.getValue(3)),
            LocalBgItem(-10, 4, R.drawable.photo_i_5_redrob_gb, 0, borderMap.getValue(4)),
            LocalBgItem(-10, 5, R.drawable.photo_i_6_redrob_gb, 0, borderMap.getValue(5)),
            LocalBgItem(-10, 6, R.drawable.photo_i_7_redrob_gb, 0, borderMap.getValue(6))
        )

        /**
         * Returns the shared array of ten border items, which getBorder reads by position.
         */
        fun getBorderItems() = borderItems

        /**
         * Slots 0, 2 and 3 hold the border, basic-grid and shape-grid arrays. Slot 1 is a
         * one-element String array, so a reader that treats every slot as LocalBgItems must skip
         * or type-check it.
         */
        private val tableData = arrayOf(
            borderItems,
            arrayOf(""),
            basicGridItems,
            shapeGridItems
        )

        /**
         * Returns the shared outer array; its inner arrays are the same instances the other
         * getters return.
         */
        fun getTableData() = tableData

        /**
         * The id is a position in borderItems, not a LocalBgItem itemId. getBorder(3) reads
         * position 3 (itemId 8) and returns the BgBorder with itemId 3, while -1 or 10 fall back
         * to position 0. The !! holds because every entry is built with a border, though border is
         * a var on a shared item.
         */
        fun getBorder(id: Int) = getBorderItems().run {
            // Inside run the receiver is the border array, so lastIndex is 9.
            if (id in 0..lastIndex) get(id) else getBorderItems()[0]
        }.border!!

        /**
         * Chooses the table by comparing packageId with ResourceTable's second and third group
         * ids, and always returns a non-null LocalBgItem.
         */
        fun getItemForPackage(packageId: Int, itemId: Int) =
            if(packageId == ResourceTable.getSecondGroupId()) {
                // Valid range is 0..10 for list A; for example itemId 11 or -1 returns
                // basicGridItems[0].
                if(itemId in 0 until getBasicGridItems().size) getBasicGridItems()[itemId] else getBasicGridItems()[0]
            }else if(packageId == ResourceTable.getThirdGroupId()) {
                // The valid range is 0..12. itemId 7 returns the entry keyed 12, which uses the 21
                // drawables, and 13 or -1 return shapeGridItems[0].
                if(itemId in 0 until getShapeGridItems().size) getShapeGridItems()[itemId] else getShapeGridItems()[0]
            }else {
                // Any packageId that matches neither group id gets the first basic-grid item,
                // whatever the itemId is.
                getBasicGridItems()[0]
            }
    }
}
