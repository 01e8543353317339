/*
 * Stores mark codes per item; each item_id and code pair appears once, and item_id is indexed.
 */
package com.garterex.marking.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "actual_marks",
    primaryKeys = ["item_id", "code"],
    indices = [Index(value = ["item_id"])]
)
data class MarkEntity(
    @ColumnInfo(name = "item_id") val itemId: String,
    @ColumnInfo(name = "code") val code: String,
    val quantity: Int = 1,
    val ts: Long = System.currentTimeMillis()
)
