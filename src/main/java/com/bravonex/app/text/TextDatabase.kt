/*
 * Abstract Room database whose only declared accessor hands out the TextDao.
 */
package com.bravonex.app.text

import androidx.room.RoomDatabase

abstract class TextDatabase : RoomDatabase() {
    abstract fun getTextDao(): TextDao

    // 伴生对象
    companion object {

    }
}
