/*
 * Data access contract for text entities: insert returning a Long, read all, count and list ids.
 */
package com.bravonex.app.text

interface TextDao {
    fun insert(textEntity: TextEntity): Long

    fun getAll(): List<TextEntity>

    fun count(): Int

    fun getIds(): List<Long>
}
