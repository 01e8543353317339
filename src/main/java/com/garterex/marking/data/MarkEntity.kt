/*
 * Stores mark codes per item; each itemId and code pair appears once, and itemId is indexed.
 */
package com.garterex.marking.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "marks",
    primaryKeys = ["itemId", "code"],
    indices = [Index(value = ["itemId"])]
)
data class MarkEntity(
    @ColumnInfo(name = "itemId") val itemId: String,
    @ColumnInfo(name = "code") val code: String,
    val quantity: Int = 1,
    @ColumnInfo(name = "scannedAt") val ts: Long = System.currentTimeMillis()
)
